/*
 * Checks how SystemDescriptionESK reads a CSV and writes the APerf export: the sample description
 * is read into buses, allocations, signals, frames, calls and chains, the export text is matched
 * line by line, and a file of blank or odd cells checks the defaults.
 */
package embedded.system.kernel.tests;

import embedded.system.kernel.m2.Allocation;
import embedded.system.kernel.m2.Bus;
import embedded.system.kernel.m2.CompositeTrigger;
import embedded.system.kernel.m2.EventTrigger;
import embedded.system.kernel.m2.Frame;
import embedded.system.kernel.m2.SystemDescriptionESK;
import embedded.system.kernel.m2.Triggable;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import junit.framework.TestCase;

public class TestSystemDescription extends TestCase {

	/**
	 * Shared by the tests that read the sample file; fails the test if it can't be opened.
	 */
	private SystemDescriptionESK readFMT() {
		SystemDescriptionESK model = new SystemDescriptionESK();
		assertTrue(model.openCSV(new File("modelfiles/Aperf2_FMT_V5.csv")));
		return model;
	}

	public void testRead() {
		SystemDescriptionESK model = readFMT();
		Bus can = model.getBus("CAN1");
		Bus lin = model.getBus("LIN1");
		assertEquals("CAN", can.getProtocol());
		assertEquals(500.0, can.getSpeed(), 0);
		assertEquals("LIN", lin.getProtocol());
		assertEquals(19.2, lin.getSpeed(), 0);

		Allocation gateway = null;
		// Keeps the last allocation that puts EngineSpeed on LIN1; the asserts then expect the GW
		// ECU and no function call.
		for (Allocation a : model.getAllocations())
			if (a.getBus() == lin && a.getSignal() == model.getSignal("EngineSpeed")) gateway = a;
		assertSame(model.getECU("GW"), gateway.getEcu());
		assertNull(gateway.getFunctionCall());

		Frame status = can.getFrame("EngineStatus");
		assertEquals(16, model.getSignal("EngineTemp").getPosition(status));
		assertTrue(model.getSignal("BrakeRequest").isSporadic());
		assertTrue(can.getFrame("Diagnostic").isExcludeFromTimingAnalysis());
		assertTrue(model.getCalls().get(1).getTrigger() instanceof EventTrigger);
		assertTrue(model.getCalls().get(2).getTrigger() instanceof CompositeTrigger);

		// A chain keeps its items in order, a call, a signal, then a frame, and they are the same
		// objects the model holds.
		ArrayList<Triggable> items = model.getChains().get(0).getItems();
		assertEquals(3, items.size());
		assertSame(model.getCalls().get(0), items.get(0));
		assertSame(model.getSignal("EngineSpeed"), items.get(1));
		assertSame(status, items.get(2));
	}

	public void testMissingFile() {
		// A missing file gives false instead of an exception.
		assertFalse(new SystemDescriptionESK().openCSV(new File("modelfiles/missing.csv")));
	}

	private String export(SystemDescriptionESK model) {
		StringWriter text = new StringWriter();
		PrintWriter out = new PrintWriter(text);
		model.printCSVForAPerfOn(out);
		// Flushes so all exported text has reached the StringWriter before it is read.
		out.flush();
		return text.toString();
	}

	public void testExport() {
		String csv = export(readFMT());
		// Each expected line is wrapped in newlines so it must match a whole export line, which
		// starts with an empty cell.
		assertTrue(csv.contains("\n;EngineStatus;100;ENGINE;CAN1;3;CyclicPattern;10.0;0.0\n"));
		// the event-triggered frame ends its line before the next frame's
		assertTrue(csv.contains("\n;Diagnostic;1500;GW;CAN1;8;TriggeredPattern;100.0;1000.0\n;BrakeFast;50;BRAKE;CAN1;8;CyclicPattern;20.0;0.0\n"));
		assertTrue(csv.contains("\n;brake1;BrakeControl;BRAKE;20.0;0.0;0.5;2\n"));
		assertTrue(csv.contains("\n;SpeedChain;30.0;engine1;EngineSpeed;EngineStatus\n"));
	}

	public void testBlankCells() {
		// a line of separators, a blank isTrigger, an unknown flow and a frame without trigger
		SystemDescriptionESK model = new SystemDescriptionESK();
		assertTrue(model.openCSV(new File("src/test/resources/blank_cells.csv")));
		assertEquals(1, model.getEcus().size());
		// The blank isTrigger cell is expected to leave the signal non-sporadic.
		assertFalse(model.getSignal("Speed").isSporadic());
		Allocation a = model.getAllocations().get(0);
		assertSame(model.getECU("E1"), a.getEcu());
		assertEquals(10.0, a.getCycle(), 0);
		// The frame without trigger ends right after the cell holding 1, with no pattern or timing
		// cells, and a blank line precedes the Functions section.
		assertTrue(export(model).contains("\n;Silent;300;E1;CAN1;1\n\nFunctions"));
	}
}
