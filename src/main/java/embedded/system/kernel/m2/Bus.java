/*
 * Models a bus with its speed, the frames it carries and its ECUs, deriving the protocol family
 * and the extended-identifier and J1939 flags from a label given at construction. The add methods
 * wrap timing values in a trigger and build a Frame, whose constructor appends itself to this
 * bus's frame list, so frames created here need no separate registration.
 */
package embedded.system.kernel.m2;

import java.util.ArrayList;

public class Bus {
	public static final int CAN=0;
	public static final int LIN=1;
	public static final int FlexRay=2;

	private double speed;

	private ArrayList< Frame > frames;
	private String name;
	private int techno;


	private boolean isJ1939;
	private boolean isExtended;
	private String technoLabel;

	private ArrayList< ECU > ecus;

	/**
	 * "CAN29" and "J1939" both set the extended flag, and J1939 also sets its own flag; any
	 * unknown label is treated as plain CAN while the label itself is kept unchanged.
	 */
	public Bus(String name,double speed, String technoST ){
		this.speed=speed;
		frames=new ArrayList<Frame>();
		this.name=name;
		isExtended=false;
		isJ1939=false;
		technoLabel=technoST;
		ecus=new ArrayList<ECU>();
		if (technoST.equals("CAN")) {
			techno=CAN;
		}else if (technoST.equals("CAN29")) {
			techno=CAN;
			isExtended=true;
		}else if (technoST.equals("J1939")) {
			techno=CAN;
			isExtended=true;
			isJ1939=true;
		}else if (technoST.equals("LIN")) {
			techno=LIN;
		}  else  if (technoST.equals("FlexRay")){
			techno=FlexRay;
		}else techno=CAN;
	}


	public double getSpeed(){
		return speed;
	}



	public ArrayList< Frame > getFrames(){
		return frames;
	}



	public String getName(){
		return name;
	}

	public Frame getFrame(String frameName) {
		for( Frame fr : frames )
			if(fr.getName().equals(frameName))
				return fr;
		return null;
	}


	public boolean isExtended(){
		return isExtended;
	}

	public boolean isJ1939(){
		return isJ1939;
	}

	public String getTechnoLabel(){
		return technoLabel;
	}

	public ArrayList< ECU > getEcus(){
		return ecus;
	}

	public String getProtocol(){
		// J1939 is checked before extended because every J1939 bus is also extended.
		if (techno==CAN){

			if (isJ1939())
				return "J1939";
			else if (isExtended)
				return "CAN Extended";
			else return "CAN" ;

		}else if (techno==LIN){
			return "LIN";
		}else {
			return "FlexRay";
		}


	}


	public  boolean isLin(){
		if(techno==LIN) return true; 
		return false;
	}
	public  boolean isCan(){
		if(techno==CAN) return true; 
		return false;
	}



	@Override
	public String toString() {
		return name;
	}


	public Frame addCyclicFrame(String frameName, int id, double  period,
			double deadline, int dlc, double jitter,  ECU ecu, double offset) {

		CyclicTrigger trig=new CyclicTrigger( period, offset, jitter);
		return new Frame(  frameName,  id,  deadline,  dlc, this,  ecu,   trig);
	}

	/**
	 * The composite trigger gathers all the given triggers, and the frame keeps maxDeadline as its
	 * deadline.
	 */
	public Frame addMixedFrame(String frameName, Integer id, Integer dlc, double maxDeadline, double maxJitter,   ArrayList<Trigger> triggers, ECU ecu){

		CompositeTrigger trig=new CompositeTrigger(triggers);
		return new Frame(   frameName, id,  maxDeadline, dlc,  this, ecu,  trig );
	}
}
