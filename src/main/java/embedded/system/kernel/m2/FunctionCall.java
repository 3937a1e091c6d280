/*
 * Places a function on an ECU with a wcet and priority, and reads its cycle and offset from its
 * trigger.
 */
package embedded.system.kernel.m2;

public class FunctionCall extends Triggable {


	private String name;
	private ECU ecu;
	private Function function;
	private double wcet;
	private int priority;

	public FunctionCall( String name, ECU ecu, Function function,Double wcet, int priority, Trigger trigger ){
		this.name=name;
		this.ecu=ecu;
		this.function=function;
		// The Double argument is unboxed into a primitive field, so passing null throws.
		this.wcet=wcet;
		this.priority=priority;
		this.trigger=trigger;
	}




	public int getPriority(){
		return priority;
	}

	@Override
	public String getName(){
		return name;
	}

	public ECU getEcu(){
		return ecu;
	}

	public Function getFunction(){
		return function;
	}
	public double getOffset(){
		return trigger.getOffset();
	}

	public double getWcet(){
		return wcet;
	}

	/**
	 * Follows the trigger: a cyclic one gives its period, an event one its minimum inter-arrival
	 * time.
	 */
	public double getCycle(){
		return trigger.getPeriod();
	}

	@Override
	public String toString() {
		return "Call:"+(function==null? "Unknown" : function.getName());
	}

}
