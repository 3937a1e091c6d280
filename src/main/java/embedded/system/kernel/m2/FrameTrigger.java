/*
 * Ties activation to a frame; toString delegates to that frame, so a null frame throws.
 */
package embedded.system.kernel.m2;

public class FrameTrigger extends  Trigger {

	
	private Frame frame;

	public FrameTrigger(  Frame frame ){
		name="ReceiveFramePattern";
		
		this.frame=frame;
	}

	

	@Override
	public String toString(){
		return "frameTrigger : "+frame.toString();
	}
	
}
