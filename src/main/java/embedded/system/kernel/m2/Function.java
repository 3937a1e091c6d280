/*
 * Holds only the name of a function that calls refer to.
 */
package embedded.system.kernel.m2;

public class Function {

	
	private String name;
	
	public Function(String name){
		this.name=name;
	}
	
	public String getName(){
		return name;
	}
}
