/*
 * Declares reducing a string table to a single number.
 */
package telvatia;

interface Value{
	
	public double acquire(String[][] table);
}
