/*
 * Combines several triggers into one, reporting the smallest child period and the largest child
 * jitter, and printing each child's pattern in list order.
 */
package embedded.system.kernel.m2;

import java.io.PrintWriter;
import java.util.ArrayList;

public class CompositeTrigger extends  Trigger {

	private ArrayList<Trigger> triggers;


	public CompositeTrigger(  ArrayList<Trigger> triggers ){
		name="CompositePatttern";

		this.triggers=triggers;
	}

	@Override
	public String toString(){
		String res="composite{";
		for (Trigger t: triggers)
			res+=t.toString();
		return res+")";
	}


	@Override
	public double getPeriod(){
		// Seeded from the first child, so an empty list throws here; child periods 10 and 5 give
		// 5.
		Double min=triggers.get(0).getPeriod();
		for (Trigger t: triggers){
			double m=t.getPeriod();
			min=Math.min(m, min);
		}
		return min;
	}

	@Override
	public double getJitter(){
		// Same seeding as getPeriod; child jitters 1 and 3 give 3.
		Double max=triggers.get(0).getJitter();
		for (Trigger t: triggers){
			double m=t.getJitter();
			max=Math.max(m, max);
		}
		return max;
	}

	public ArrayList<Trigger> getTriggers(){
		return triggers;
	}


	@Override
	public void printPattern(PrintWriter ws){
		for (Trigger pattern: triggers)
			pattern.printPattern(ws);
	}

}
