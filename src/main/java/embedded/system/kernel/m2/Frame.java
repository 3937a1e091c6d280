package embedded.system.kernel.m2;

import java.util.ArrayList;

public class Frame extends Triggable {

	public static final String   CYCLIC="cyclic";
	public static final String  EVENT_TRIGGERED = "event triggered";

	private String name;
	// id in the bus 
	private int frameId;

	// frame size in byte
	private int dlc;

	private double deadline;

	private ArrayList<Signal> signals;

	private Bus bus;
	
	private ECU ecu;

	private boolean isEvent;

	private boolean excludeFromTimingAnalysis;


	/**
	 * constructor
	 * @param name:String name of frames
	 * @param frameId: id in the bus
	 * @param period:double CAN bus cycle in ms (not stored)
	 * @param deadline:double CAN bus deadline in ms
	 * @param dlc:int  frame size in byte
	 * @param jitter: jitter for CAN bus cycle in ms (not stored)
	 * @param isEvent: boolean if event frame
	 * @param bus: the bus holding such CAN frame 
	 * @param ecu: the ecu sending the frame
	 * @param offset: offset in ms (not stored)
	 */
	public Frame(String name, int frameId, double period, double deadline, int dlc, double jitter, boolean isEvent, Bus bus, ECU ecu, double offset ) {
		this.name=name;
		this.frameId=frameId;
		this.deadline=deadline;
		this.dlc=dlc;
		this.bus=bus;
		bus.getFrames().add(this);
		this.isEvent=isEvent;
		signals=new ArrayList<Signal>();
		this.ecu=ecu;
	}

	public Frame(String name, int id,Double deadline, int dlc, Bus  bus ,ECU ecu, Trigger trig ){
		this.name=name;
		this.frameId=id;
		this.deadline=deadline;
		this.dlc=dlc;
		this.bus=bus;
		bus.getFrames().add(this);
		this.trigger=trig;
		if (this.trigger!=null)
			isEvent=! trigger.isCyclic();
		signals=new ArrayList<Signal>();
		this.ecu=ecu;
	}
	
	
	

	@Override
	public String toString(){
		return name+" id:"+frameId+ trigger.toString() ;
	}

	public static int  getMaxBits(Bus b, int maxStuffing, int nbBytes){
		boolean extended=b.isExtended();
		if (b.isLin()) return 34+10*(nbBytes+1);
		if (maxStuffing==0) {
			if (extended) 
				return 80+ nbBytes*10;
			else return 55+ nbBytes*10;

		} else {
			int g=extended?54:34;
			// worst case of stuffed bits

			double stuffMax= Math.floor ( (g+nbBytes *8-1)/4);

			int nbstuffing= (int) Math.min(stuffMax, maxStuffing);

			return (g + 8*nbBytes+13+nbstuffing);
		}
	}


	public int    getMaxSize(){
		int n;
		if (isSegmented())
			n= 1785;
		else
			n=64;
		return n;
	}

	public int getFrameId(){
		return frameId;
	}

	public void setFrameId(int id ){
		frameId=id;
	}

	public double getPeriod() {
		if (trigger==null) return 0;
		return trigger.getPeriod();
	}

	public double getJitter() {
		if (trigger==null) return 0.0;
		return trigger.getJitter();
	}

	
	public double getOffset() {
		return trigger.getOffset();
	}

	public double getDeadline() {
		return deadline;
	}
	
	public void setDeadline(double deadline) {
		this.deadline = deadline;
	}

	@Override
	public String getName(){
		return name;
	}
	public ArrayList<Signal> getSignals(){
		return signals;
	}

	public int getDlc() {
		return dlc;
	}

	public void  setDlc(int dlc) {
		 this.dlc=dlc;
	}

	public Bus getBus() {
		return bus;
	} 


	public  ECU  getEcu() {
		return ecu;
	}
	
	public boolean isSegmented(){
		if(dlc>8) return true;
		return false;
	}

	public boolean isEvent() {
		return isEvent;
	}

	// sum of the signal sizes
	public int computeSize() {
		int s=0;
		for (Signal  sig :signals)
			s+=sig.getSize();
		return s;
	}
	
	// DLC from the highest signal bit position
	public void updateDLC() {
		int pmax=0;
		for (Signal  sig   :signals){
			int p=sig.getPosition(this);
			int sz=sig.getSize();
			int k=p+sz;
			if (pmax<k) pmax=k;
		}
		// DLC in byte..
 		dlc=(int)(Math.ceil((pmax /8.0)));
	}


	
	public void setExcludeFromTimingAnalysis(boolean value) {
		this.excludeFromTimingAnalysis = value;
	}

	public boolean isExcludeFromTimingAnalysis() {
		return this.excludeFromTimingAnalysis;
	}
}
