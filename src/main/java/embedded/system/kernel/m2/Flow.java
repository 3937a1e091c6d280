/*
 * Links one producing function call to the calls that consume its output under a name; the
 * consumer list is stored as given, not copied.
 */
package embedded.system.kernel.m2;

import java.util.ArrayList;

public class Flow {

	
	 private ArrayList<FunctionCall> consumers;
	 private FunctionCall producer;
	 private String name;
	
	 
	 public Flow(String name, FunctionCall producer, ArrayList<FunctionCall> consumers ){
	   this.name=name;
	   this.producer=producer;
	   this.consumers=consumers;
	}
	 	 public ArrayList<FunctionCall> getConsumers(){
	   return consumers;
	}
	
	 public FunctionCall getProducer(){
	  return producer;
	}
	 public String getName(){
		   return  name;
		}
}
