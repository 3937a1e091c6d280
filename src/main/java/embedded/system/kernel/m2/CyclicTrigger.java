/*
 * Describes a periodic activation by period, offset and jitter; callers may change the period and
 * jitter through the setters.
 */
package embedded.system.kernel.m2;

import java.io.PrintWriter;

public class CyclicTrigger extends  Trigger {

	protected Double period;
	protected Double offset;
	protected Double jitter;

	public CyclicTrigger( Double period,  Double offset, Double jitter ){
		name="CyclicPattern";
		this.period=period;
		this.offset=offset;
		this.jitter=jitter;

	}


	@Override
	public boolean isCyclic(){
		return true;
	}

	@Override
	public String toString(){
		return "cyclic : "+period;
	}


	/**
	 * The fields are boxed Doubles, so a null passed to the constructor throws when these getters
	 * unbox it.
	 */
	@Override
	public double getPeriod(){
		return period;
	}
	@Override
	public void setPeriod(double period){
		this.period=period;
	}
	@Override
	public double getJitter(){
		return jitter;
	}
	@Override
	public void setJitter(double jitter){
		this.jitter=jitter;
	}
	@Override
	public double getOffset(){
		return offset;
	}

	/**
	 * Period 10.0 and offset 2.0 print as ";CyclicPattern;10.0;2.0"; jitter is not written.
	 */
	@Override
	public void printPattern(PrintWriter ws){
		ws.print(";"+name+";"+period+";"+ offset);
		ws.println();

	}

}
