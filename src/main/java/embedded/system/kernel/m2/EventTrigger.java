/*
 * Describes sporadic activation by repeat count, debounce time, and minimum and maximum gap
 * between events; only the gaps feed the period and the printed pattern.
 */
package embedded.system.kernel.m2;

import java.io.PrintWriter;

public class EventTrigger extends Trigger {

	private Double    minInterArrivalTime;
	private Double    maxInterArrivalTime;
	private Double    debouncetime; 
	private Integer   nbRepeat;


	/**
	 * Arguments come in the order repeat, debounce, minimum, maximum, which differs from the field
	 * order.
	 */
	public EventTrigger( Integer repeat, Double debounceTime,  Double minTime, Double maxTime  ){
		name="TriggeredPattern";
		this.nbRepeat=repeat;
		this.debouncetime=debounceTime;
		this.minInterArrivalTime=minTime;
		this.maxInterArrivalTime=maxTime;
	}


	@Override
	public String toString(){
		return "sporadic [min:"+minInterArrivalTime+"]";
	}


	/**
	 * The minimum inter-arrival time serves as the period, so period-based code sees the shortest
	 * gap between events.
	 */
	@Override
	public double getPeriod(){
		return  minInterArrivalTime;
	}
	@Override
	public void printPattern(PrintWriter ws){
		ws.print(";"+name+";"+minInterArrivalTime+";"+maxInterArrivalTime);
		ws.println();

	}
	
	
	public Double getMinInterArrivalTime() {
		return minInterArrivalTime;
	}

	public Double getMaxInterArrivalTime() {
		return maxInterArrivalTime;
	}

	public Double getDebouncetime() {
		return debouncetime;
	}

	public Integer getNbRepeat() {
		return nbRepeat;
	}
}
