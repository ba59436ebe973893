package telvatia;

public class FisherPValue {
	
	private static FactorialLog fl = new FactorialLog(100); 
	
	
	
	//probability of the 2x2 table (a b / c d) with fixed margins, computed in log space
	private static double getP(int a, int b, int c, int d){

		// All four counts must be non-negative, since ln(k!) is looked up by index.
		int n = a+b+c+d;
		
		
		// Hypergeometric probability: (a+b)!(c+d)!(a+c)!(b+d)! / (a!b!c!d!n!), kept in logs to
		// avoid overflow.
		double p = fl.compute(a+b) + fl.compute(c+d) + fl.compute(a+c) + fl.compute(b+d) -
				(fl.compute(a)+fl.compute(b)+fl.compute(c)+fl.compute(d)+fl.compute(n));
		
		return Math.exp(p);
	}
	
	public static double getTwoTailedP(int a, int b, int c, int d){
		
		// Sums the observed table plus every same-margin table no more probable than it. The relative
		// margin of 1e-7 keeps ties that differ only by rounding of the log sums.
		double p = 0;
		double baseP = getP(a,b,c,d);
		double tieLimit = baseP*(1+1e-7);
		
		int mya = a;
		int myb = b;
		int myc = c;
		int myd = d;
		
		p += baseP;
		// Shifting one unit from b and c to a and d can repeat until b or c reaches zero.
		int min = c<b?c:b;
		for(int i = 0; i < min; i++){
			a++;
			b--;
			c--;
			d++;
			double tempP = getP(a,b,c,d);
			if(tempP<=tieLimit)
				p += tempP;
		}
		// Restores the observed counts so the second sweep starts from the same table.
		a = mya;
		b = myb;
		c = myc;
		d = myd;
		
		min = a<d?a:d;
		for(int i = 0; i < min; i++){
			a--;
			b++;
			c++;
			d--;
			double pTemp = getP(a,b,c,d);
			if(pTemp<=tieLimit)
				p += pTemp;
		}
		
		return p;
	}
}
