/*
 * Groups triggerable items into a named chain with a deadline; the item list is kept by reference,
 * so later changes to it show through getItems.
 */
package embedded.system.kernel.m2;

import java.util.ArrayList;

public class Chain {


	
	private String name;
	 private ArrayList<Triggable> items;
	 private Double deadline;


	 public Chain( String name, ArrayList<Triggable> chainItems, double deadline ){
		this.name=name;
		this.items=chainItems;
		this.deadline=deadline;
	}
	 
	 public String getName(){
		 return name;
	 }
	 
	 public Double getDeadline(){
		 return deadline;
	 }
	 public ArrayList<Triggable> getItems(){
		 return items;
	 }
}
