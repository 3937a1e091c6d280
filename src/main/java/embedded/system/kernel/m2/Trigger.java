/*
 * Base trigger: not cyclic, with zero period, jitter and offset, setters that do nothing, and no
 * pattern output; subclasses override what applies.
 */
package embedded.system.kernel.m2;

import java.io.PrintWriter;

public abstract class Trigger {
	
	
	protected String name;
	
	public boolean isCyclic() {
		return false;
	}	

	public double getPeriod() {
		return 0;
	}	
	
	public double getJitter() {
		return 0;
	}	

	public double getOffset() {
		return 0;
	}
	
	/**
	 * Setting jitter or period has no effect here, so the getters keep returning zero.
	 */
	public void setJitter(double jitter) {
		
	}
	public void setPeriod(double cycle) {
		
	}

	public String getName() {
		return name;
	}
		
	public void printPattern(PrintWriter ws) {

	}
}
