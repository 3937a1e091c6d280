/*
 * Names a processing unit with a communication period, and collects the function calls and buses
 * attached to it through addFunction and the live bus list.
 */
package embedded.system.kernel.m2;

import java.util.ArrayList;

public class ECU {
	private String name;
	private ArrayList<FunctionCall> functions;
	private  Double comPeriod;
	private ArrayList<Bus> buses;

	public ECU(String name, Double comPeriod){
		this.name=name;
		functions= new ArrayList<FunctionCall>();
		this.comPeriod=comPeriod;
		buses=new ArrayList<Bus>();
	}

	public String getName(){
		return name;
	}
	public  ArrayList<Bus> getBuses(){
		return buses;
	}
	public void addFunction(FunctionCall fc){
		functions.add(fc);
	}
	/**
	 * Returns 0.0 whatever functions or buses are attached.
	 */
	public double getDrift(){
		return 0.0;
	}

	public double getJitter(){
		return 0.0;
	}
	public Double getComPeriod(){
		return comPeriod;
	}

	@Override
	public String toString(){
		return name;
	}


}
