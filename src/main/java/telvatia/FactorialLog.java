/*
 * Caches ln(i!) in a static list that every instance shares; compute extends it through n+10 on
 * demand, and computeFactorialDiv turns a log difference into top!/bot!.
 */
package telvatia;

import java.util.ArrayList;

public class FactorialLog {

	private static ArrayList<Double> logs = new ArrayList<Double>();
	private static int STEP_FORWARD = 10;
	
	public FactorialLog(int last){
		load(last);
	}
	
	public double compute(int n){
		if(n>=logs.size())
			load(n+STEP_FORWARD);
		return logs.get(n);
	}
	
	public double computeFactorialDiv(int top, int bot){
		// For example, (5,3) gives exp(ln120 - ln6) = 20.
		return Math.exp(compute(top)-compute(bot));
	}
	
	//extends the cached table of ln(i!) up to and including last
	protected void load(int last){
		double lf = 0;
		int i = 1;
		if(logs.size()==0)
			logs.add(lf);
		else{
			lf = logs.get(logs.size()-1);
			i = logs.size();
		}
		
		for(;i<=last;i++){
			lf = lf + Math.log(i);			
			logs.add(lf);	
		}
	}
}
