/*
 * Describes where a signal is sent: its flow, function call, ECU, bus and cycle, plus a mark set
 * after construction; comparTo ranks two allocations by deadline and size.
 */
package embedded.system.kernel.m2;

public class Allocation {
	private double cycle;

	private Signal signal;

	private ECU ecu;
	private FunctionCall functionCall;


	private Flow flow;
	private Bus bus;
	private String mark;

	public Allocation( Flow flow, FunctionCall functionCall, ECU e,  Bus bus, Signal s,  double cycle ){
		this.flow=flow;
		this.functionCall=functionCall;
		ecu=e;
		signal=s;
		this.cycle=cycle;
		this.bus=bus;
	}

	public double getCycle(){
		return cycle;
	}





	public Signal getSignal(){
		return signal;
	}


	public ECU getEcu(){
		return ecu;
	}

	public FunctionCall getFunctionCall(){
		return functionCall;
	}

	public Flow getFlow(){
		return flow;
	}
	public Bus getBus(){
		return bus;
	}

	public String getMark(){
		return mark;
	}
	public void setMark(String s){
		mark=s;
	}


	/**
	 * With no function call the suffix is "GATEWAY" instead of a function name.
	 */
	public String getMarkEcu_Fct(){
		String n= functionCall!=null?functionCall.getName():"GATEWAY";
		return ecu.getName()+"_"+n;
	}


	public int getSize(){
		return signal.getSize();
	}


	/**
	 * select D the most critical
	 **/
	public boolean comparTo(Allocation d){
		Signal s2=d.getSignal();
		Double j=signal.getJitter();
		if (j==null) j=0.0;
		Double dead=signal.getDeadline();
		// A missing deadline on either side leaves size alone to decide: true when this signal is
		// smaller.
		if (dead==null || s2.getDeadline()==null) {
			if (getSize()<d.getSize()){
				return true;
			} else
				return false;
		} else {
			// Deadline minus jitter is compared: this at 10 with jitter 2 gives 8, so d at 9 with
			// no jitter returns true; a tie falls back to size.
			double d1=dead-j;
			double d2=s2.getDeadline()-s2.getJitter();
			if (d2 <d1 )
				return false;
			else {
				if (d2> d1)
					return true;
				if (getSize()<d.getSize()){
					return true;
				} else
					return false;
			}
		}
	}

}
