/*
 * Declares a yes/no test of a value p against a threshold.
 */
package telvatia;

interface Command {
	
	public boolean evaluate(double threshold, double p);
}
