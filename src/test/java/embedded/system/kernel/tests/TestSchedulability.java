/*
 * Checks the Analyser's schedulability verdicts on small hand-built buses and on CSV model files.
 * Each hand-built test adds cyclic frames to a Bus, where a lower frame id means higher priority
 * in the analysis. It then runs the basic and revised algorithms and asserts whether every
 * analysed frame meets its deadline. Several tests run both algorithms on one Analyser, but each
 * run recomputes transmission, blocking and response times before its deadline check, so the
 * second verdict does not depend on the first. The CSV tests call FrameBuilder's steps in order:
 * open, generate frames, analyse, then report.
 */
package embedded.system.kernel.tests;

import embedded.system.kernel.m2.Bus;
import embedded.system.kernel.m2.Frame;

import java.io.File;

import junit.framework.TestCase;

import network.analyser.synthesis.Analyser;
import network.analyser.synthesis.FrameBuilder;

public class TestSchedulability extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();		
	}

	/**
	 * The same bus passes the basic check but fails the revised one. The revised check iterates
	 * over each instance q of a frame within its busy period rather than computing a single
	 * queuing delay.
	 */
	public void test0() {
		Bus b = new Bus("CANBus", 125, "CAN");
		b.addCyclicFrame("frame100", 100, 2.5, 2.5, 7,0,null,0);
		b.addCyclicFrame("frame200", 200, 3.5, 3.25, 7,0,null,0);
		b.addCyclicFrame("frame300", 300, 3.5, 3.25, 7,0,null,0);
		Analyser analyser = new Analyser(b,0,0,true);
		boolean res = false;
		System.out.println("Test0\nBasic Algorithm ");
		res = analyser.basicAlgorithm();
		System.out.println(res);
		assertTrue(res);
		System.out.println("Revised Algorithm ");
		res = analyser.revisedAlgorithm();
		System.out.println(res);		
		assertFalse(res);
	}
	
	public void test1() {
		Bus b = new Bus("CANBus", 125, "CAN");
		b.addCyclicFrame("frame100", 100, 100, 10, 1,0,null,0);
		b.addCyclicFrame("frame200", 200, 100, 10, 8,0,null,0);
		b.addCyclicFrame("frame300", 300, 100, 10, 8,0,null,0);
		b.addCyclicFrame("frame400", 400, 100, 10, 8,0,null,0);
		b.addCyclicFrame("frame500", 500, 25, 6, 8,0,null,0);
		b.addCyclicFrame("frame600", 600, 100, 6, 8,0,null,0);
		Analyser analyser = new Analyser(b,0,0,true);
		boolean res = false;
		System.out.println("Test1\nBasic Algorithm ");
		res = analyser.basicAlgorithm();
		System.out.println(res);
		assertTrue(res);
		System.out.println("Revised Algorithm ");
		res = analyser.revisedAlgorithm();
		System.out.println(res);		
		assertTrue(res);
	}
	
	public void test_Aperf_test0() {
		FrameBuilder r = new FrameBuilder();		
		String csvFile = "modelfiles/Aperf2_test0.csv";
		boolean good = readAndGenerate(r, csvFile);
		assertTrue(good);
	}
		
	public void test_Aperf_FMT_V5() {
		FrameBuilder r = new FrameBuilder();		
		String csvFile = "modelfiles/Aperf2_FMT_V5.csv";
		boolean good = readAndGenerate(r, csvFile);
		assertTrue(good);
	}
		
	public void test_Latencies_125() {
		FrameBuilder r = new FrameBuilder();		
		String csvFile = "modelfiles/Aperf2_GarenteeingMessageLatencies_125.csv";
		boolean good = readAndGenerate(r, csvFile);
		assertTrue(good);
	}
	
	public void test_Latencies_250() {
		FrameBuilder r = new FrameBuilder();		
		String csvFile = "modelfiles/Aperf2_GarenteeingMessageLatencies_250.csv";
		boolean good = readAndGenerate(r, csvFile);
		assertTrue(good);
	}
	
	public void test_J1939_Latencies_250() {
		FrameBuilder r = new FrameBuilder();		
		String csvFile = "modelfiles/Aperf2_J1939_250.csv";
		boolean good = readAndGenerate(r, csvFile);
		assertTrue(good);
	}

	/**
	 * Returns true only when the file opens and every later step runs without an exception. fail()
	 * throws an error rather than an Exception, so the catch below does not swallow it.
	 */
	public boolean readAndGenerate(FrameBuilder r, String csvFile) {
		boolean good = false;
		try {			
			File fic = new File(csvFile);			
			good = r.openCSV(fic);
			if (good==false) {
				fail();
				return false;
			}
			r.generateFrames();
			r.computeAnalysis(false, 0, 0);
			r.report("XXX",fic);
			return true;
		} catch (Exception e) {
			fail();
			return false;
		}
	}
	
	public void test0_j1939() {		
		Bus b = new Bus("CANBus", 125, "J1939");
		b.addCyclicFrame("frame100", 100, 2.5, 2.5, 7,0,null,0);
		// With DLC 12 this frame is segmented: n = ceil(12/7) - 1 = 1 full 8-byte packet is
		// counted as committed time, plus a last packet of 12 - 7 + 1 = 6 bytes that can still
		// lose priority.
		b.addCyclicFrame("frame200", 200, 7, 6.5, 12,0,null,0);
		b.addCyclicFrame("frame300", 300, 3.5, 4, 7,0,null,0);
		Analyser analyser = new Analyser(b,0,0,true);
		boolean res = false;
		System.out.println("Test0\nBasic Algorithm ");
		res = analyser.basicAlgorithm();
		System.out.println(res);
		// by hand: frame100 [0, 1.2], frame200's two packets [1.2, 3.6], frame100 [3.6, 4.8], frame300 [4.8, 6.0] ms, past its 4.0 ms deadline
		assertFalse(res);
		System.out.println("Revised Algorithm ");
		res = analyser.revisedAlgorithm();
		System.out.println(res);
		assertFalse(res);
	}		
	
	public void test0bis_j1939() {		
		Bus b = new Bus("CANBus", 125, "J1939");
		b.addCyclicFrame("frame100", 100, 2.5, 2.5, 7,0,null,0);
		// With the ids swapped, the segmented frame has the lowest priority and waits behind both
		// others. The frames it blocks see at most one 8-byte packet, since blocking is capped at
		// cmax.
		b.addCyclicFrame("frame300", 300, 7, 6.5, 12,0,null,0);
		b.addCyclicFrame("frame200", 200, 3.5, 4, 7,0,null,0);
		Analyser analyser = new Analyser(b,0,0,true);
		boolean res = false;
		System.out.println("Test0\nBasic Algorithm ");
		res = analyser.basicAlgorithm();
		System.out.println(res);
		assertFalse(res);
		System.out.println("Revised Algorithm ");
		res = analyser.revisedAlgorithm();
		System.out.println(res);
		assertFalse(res);
	}		
	
	public void test0bis_can_segmented() {		
		Bus b = new Bus("CANBus", 125, "CAN");
		b.addCyclicFrame("frame100", 100, 2.5, 2.5, 7,0,null,0);
		// Analyser segments any DLC above 8 without checking the bus type, so this 12-byte frame
		// is split on plain CAN as well.
		b.addCyclicFrame("frame300", 300, 7, 6.5, 12,0,null,0);
		b.addCyclicFrame("frame200", 200, 3.5, 4, 7,0,null,0);
		Analyser analyser = new Analyser(b,0,0,true);
		boolean res = false;
		System.out.println("Test0\nBasic Algorithm ");
		res = analyser.basicAlgorithm();
		System.out.println(res);
		assertFalse(res);
		System.out.println("Revised Algorithm ");
		res = analyser.revisedAlgorithm();
		System.out.println(res);
		assertFalse(res);
	}

	public void test_overloaded() {
		// 3 x 1.08 ms every 3.2 ms: 101% load
		Bus b = new Bus("CANBus", 125, "CAN");
		b.addCyclicFrame("frame1", 1, 3.2, 3.2, 8,0,null,0);
		b.addCyclicFrame("frame2", 2, 3.2, 3.2, 8,0,null,0);
		b.addCyclicFrame("frame3", 3, 3.2, 3.2, 8,0,null,0);
		// The basic check stops iterating once the delay passes the deadline budget. The revised
		// check finds the load above 1, gets an infinite busy period and so an infinite response
		// time.
		assertFalse(new Analyser(b,0,0,true).basicAlgorithm());
		assertFalse(new Analyser(b,0,0,true).revisedAlgorithm());
	}

	public void test_excluded_frame_does_not_block() {
		Bus b = new Bus("CANBus", 125, "CAN");
		Frame f1 = b.addCyclicFrame("frame1", 1, 10, 10, 1,0,null,0);
		b.addCyclicFrame("frame2", 2, 10, 10, 8,0,null,0).setExcludeFromTimingAnalysis(true);
		Analyser analyser = new Analyser(b,0,0,true);
		assertTrue(analyser.basicAlgorithm());
		// frame2 is skipped when blocking is computed, so frame1 has no lower-priority frame and
		// its blocking is min(cmax, 0) = 0.
		assertEquals(0.0, analyser.getBlockingTime(f1), 0);
	}

}
