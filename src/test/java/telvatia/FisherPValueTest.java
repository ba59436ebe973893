/*
 * Checks two-tailed Fisher exact p values for 2x2 tables against known values, and log factorials
 * from a FactorialLog whose table starts at size 10.
 */
package telvatia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FisherPValueTest {

	@Test
	public void twoTailedPOfA2x2Table() {
		// The margins are all 4 with n = 8, so the tables with a = 0..4 weigh 1, 16, 36, 16 and 1
		// out of 70; the observed 16 and all tables no more likely than it sum to 34/70.
		assertEquals(34.0 / 70, FisherPValue.getTwoTailedP(3, 1, 1, 3), 1e-9);
		assertEquals(0.0027594561, FisherPValue.getTwoTailedP(1, 9, 11, 3), 1e-9);
		assertEquals(2.0 / 252, FisherPValue.getTwoTailedP(0, 5, 5, 0), 1e-9);
		assertEquals(2.0 / 11, FisherPValue.getTwoTailedP(3, 0, 3, 6), 1e-9);
	}

	@Test
	public void factorialLogGrowsItsTable() {
		FactorialLog fl = new FactorialLog(10);
		assertEquals(Math.log(120), fl.compute(5), 1e-9);
		assertEquals(20, fl.computeFactorialDiv(5, 3), 1e-9);
		assertEquals(605.0201058, fl.compute(150), 1e-6);
	}
}
