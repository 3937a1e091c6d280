/*
 * Trigger bound to a function call; its text form is a task-end label followed by that call's
 * text.
 */
package embedded.system.kernel.m2;

public class TaskEndTrigger extends Trigger {
	
	private FunctionCall functionCall;

	public TaskEndTrigger(FunctionCall fct) {
		name = "TaskEndPattern";
		functionCall = fct;
	}
	
	public String toString() {
		return new StringBuilder("TaskEnd : ").append(this.functionCall.toString()).toString();
	}
}
