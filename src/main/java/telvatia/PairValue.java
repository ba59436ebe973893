package telvatia;

/**
 * Computes one number from a pair of string tables.
 */
interface PairValue{
	//takes two tables to be analyzed and returns a single value from them
	public double pairAcquire(String[][] t1, String[][] t2);
}
