/*
 * Models a signal of a given size sent by an ECU and mapped into frames with a per-frame position,
 * with cycle and jitter delegated to its trigger.
 */
package embedded.system.kernel.m2;

import java.util.ArrayList;
import java.util.HashMap;

public class Signal extends Triggable {
	private int size;

	private String name;
	private ArrayList<Frame> frames;

	//bit order and position in each frame
	private String bitOrder;
	/**
	 * Filled only through setPosition, separately from the frames list.
	 */
	private  HashMap<Frame, Integer> positions;

	//maximum delay for coming signal ( age )
	private Double deadline;

	//true - the signal can be sent out of its period in case of change
	private boolean isSporadic;

	private ECU ecu;

	public Signal(String name , int size, Double deadline, boolean isSporadic, ECU ecu, Trigger trigger){
		this.name=name;
		this.size=size;
		positions=new HashMap<Frame, Integer>();
		this.frames=new ArrayList<Frame>();
		this.deadline=deadline;

		this.bitOrder="";
		this.isSporadic=isSporadic;
		this.ecu=ecu;

		this.trigger=trigger;
	}

	public int getSize() {
		return size;
	}
	@Override
	public String getName(){
		return name;
	}

	public ArrayList<Frame> getFrames() {
		return frames;
	}

	public void addFrame(Frame f){
		frames.add(f);
	}

	public Double getCycle() {
		return trigger.getPeriod();
	}
	
	/**
	 * Only triggers reporting isCyclic take the new period; for any other trigger the call does
	 * nothing.
	 */
	public void setCycle(double cycle ) {
		if (trigger.isCyclic())
		trigger.setPeriod(cycle);
	}


	public Double getDeadline() {
		return deadline;
	}
	public void setDeadline(Double dead){
		deadline=dead;
	}

	
	public Double getJitter() {
		return trigger.getJitter();
	}
	public void setJitter(double  j) {
		trigger.setJitter(j);
	}
	
	public String getBitOrder() {
		return bitOrder;
	}

	public void setOrder(String order) {
		bitOrder=order;
	}

	public boolean isSporadic() {
		return isSporadic;
	}
	public void setSporadic(boolean isSporadic) {
		this.isSporadic=isSporadic;
	}

	public  ECU  getEcu() {
		return ecu;
	}

	public void setPosition(int pos, Frame frame) {
		positions.put(frame, pos);

	}

	//position in the frame
	public int getPosition(Frame frame) {
		// A null frame gives position 0; a frame never passed to setPosition has no entry, and
		// unboxing that null throws.
		if (frame==null) return 0;
		return positions.get(frame);
	}

	
	/**
	 * Matches the bus by identity and returns the first frame in insertion order, or null when
	 * none uses that bus.
	 */
	public Frame getFrame(Bus bus){
		for(Frame f: frames)
			if (f.getBus()==bus)
				return f;
		return null;
	}


}
