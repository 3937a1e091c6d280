/*
 * Checks the frames FrameBuilder generates from CSV descriptions: each test opens a file,
 * generates frames, then compares frame ids, data lengths and signal order on a bus with fixed
 * expected values.
 */
package embedded.system.kernel.tests;

import embedded.system.kernel.m2.Bus;
import embedded.system.kernel.m2.Frame;

import java.io.File;

import junit.framework.TestCase;

import network.analyser.synthesis.FrameBuilder;

public class TestFrameSynthesis extends TestCase {

	/**
	 * Fails at once when the CSV can't be read, so later asserts only run on a read description.
	 */
	private FrameBuilder generate(String csvFile) {
		FrameBuilder builder = new FrameBuilder();
		assertTrue(builder.openCSV(new File(csvFile)));
		builder.generateFrames();
		return builder;
	}

	/**
	 * Signals are compared in list order, so the right signals in another order also fail; the
	 * count check catches extra or missing ones.
	 */
	private void assertFrame(Bus bus, String name, int id, int dlc, String... signals) {
		Frame frame = bus.getFrame(name);
		assertEquals(id, frame.getFrameId());
		assertEquals(dlc, frame.getDlc());
		assertEquals(signals.length, frame.getSignals().size());
		for (int i = 0; i < signals.length; i++)
			assertEquals(signals[i], frame.getSignals().get(i).getName());
	}

	public void testCanFrames() {
		Bus can = generate("modelfiles/Aperf2_test0.csv").getBus("CAN1");
		// With four frames the gap is 2047 / 5, about 409, giving the expected ids 204, 613, 1022
		// and 1431.
		assertEquals(4, can.getFrames().size());
		// ids spread by 2047 / (4 frames + 1), the shortest deadline first
		assertFrame(can, "fr_ECU1", 204, 4, "Speed", "Pressure");
		// the 72 bits of function control split into two frames
		assertFrame(can, "fr_ECU2_control", 613, 8, "Torque", "Setpoint");
		assertFrame(can, "fr_ECU2_control_1", 1022, 1, "Mode");
		assertFrame(can, "fr_ECU3", 1431, 1, "Status");
		Frame control = can.getFrame("fr_ECU2_control");
		assertEquals(32, control.getSignals().get(1).getPosition(control));
	}

	public void testPredefinedAndLinFrames() {
		FrameBuilder builder = generate("modelfiles/Aperf2_FMT_V5.csv");
		Bus can = builder.getBus("CAN1");
		assertEquals(4, can.getFrames().size());
		assertFrame(can, "EngineStatus", 100, 3, "EngineSpeed", "EngineTemp");
		assertFrame(can, "fr_BrakeRequest", 204, 1, "BrakeRequest");
		Bus lin = builder.getBus("LIN1");
		assertFrame(lin, "fr_GW", 0, 2, "EngineSpeed");
		assertFrame(lin, "fr_DOOR", 1, 1, "DoorOpen");
	}

	public void testJ1939Segmented() {
		Frame frame = generate("modelfiles/Aperf2_J1939_250.csv").getBus("J1939").getFrame("fr_ENGINE");
		assertEquals(6, frame.getSignals().size());
		// Twelve bytes don't fit the eight data bytes of a classic CAN frame, so the frame is
		// expected to be segmented.
		assertEquals(12, frame.getDlc());
		assertTrue(frame.isSegmented());
		// extended ids start at 2048
		assertEquals(2048 + 341 + 682, frame.getFrameId());
	}

	public void testSplitOrder() {
		// B's 8 ms jitter makes it more urgent than A; C has no deadline and goes by size
		Bus can = generate("src/test/resources/split_jitter.csv").getBus("CAN1");
		// C joins A in the first frame, while B gets its own frame with the lower id 341.
		assertFrame(can, "fr_E1_control", 1023, 7, "A", "C");
		assertFrame(can, "fr_E1_control_1", 341, 5, "B");
	}
}
