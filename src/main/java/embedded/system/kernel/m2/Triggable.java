/*
 * Base for named items holding one replaceable trigger, with the name left to subclasses.
 */
package embedded.system.kernel.m2;

public abstract class Triggable {
	
	protected Trigger trigger;

	public Trigger getTrigger() {
		return trigger;
	}

	public void setTrigger(Trigger trigger) {
		this.trigger = trigger;
	}
	
	public abstract String getName();

}
