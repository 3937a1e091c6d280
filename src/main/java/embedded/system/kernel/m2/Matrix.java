package embedded.system.kernel.m2;

public class Matrix {

	private String name;
	private Bus bus;

	public Matrix(String name){
		this.name=name;
	}

	public String getName(){
		return name;
	}

	public Bus getBus(){
		return bus;
	}

	public void setBus(Bus bus){
		this.bus=bus;
	}

	// the frames of a matrix are those of its bus
	public Frame getFrame(String frameName){
		return bus.getFrame(frameName);
	}
}
