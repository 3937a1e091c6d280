/*
 * Checks report output: one test builds the HTML report for a sample description and looks for
 * frame rows, ECU items and status colours; the other drives TemplatePrinter through a subclass
 * with nested loop sections and an unknown marker.
 */
package embedded.system.kernel.tests;

import embedded.system.kernel.m2.ECU;
import embedded.system.kernel.m2.Frame;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import junit.framework.TestCase;

import network.analyser.report.AnalyserReportPrinter;
import network.analyser.report.TemplatePrinter;
import network.analyser.synthesis.FrameBuilder;

public class TestReport extends TestCase {

	public void testReport() throws IOException {
		FrameBuilder builder = new FrameBuilder();
		File csvFile = new File("modelfiles/Aperf2_FMT_V5.csv");
		assertTrue(builder.openCSV(csvFile));
		builder.generateFrames();
		builder.computeAnalysis(false, 0, 0);
		String html = Files.readString(Paths.get(builder.report("FMT", csvFile)));
		for (Frame f : builder.getFrames())
			if (!f.isExcludeFromTimingAnalysis())
				assertTrue(html.contains("<td>" + f.getName() + "</td><td>" + f.getFrameId() + "</td>"));
		for (ECU e : builder.getEcus())
			assertTrue(html.contains("<li>" + e.getName() + "</li>"));
		// BrakeFast can't be sent within its 0.2 ms deadline
		assertTrue(frameRow(html, "BrakeFast").contains(AnalyserReportPrinter.Red));
		assertTrue(frameRow(html, "EngineStatus").contains(AnalyserReportPrinter.Green));
		// No "${" left means every marker in the template was replaced.
		assertFalse(html.contains("${"));
	}

	private String frameRow(String html, String frame) {
		// A row is found by its bus and frame cells; if none matches, indexOf gives -1 and
		// substring throws, failing the test.
		int i = html.indexOf("<tr><td>CAN1</td><td>" + frame + "</td>");
		return html.substring(i, html.indexOf("</tr>", i));
	}

	// a printer with nested loop sections: rows of two cells
	public static class Rows extends TemplatePrinter {
		/**
		 * Being public, ${title} is read through getField; the private row and cell fields can't
		 * be read as markers, hence cell().
		 */
		public String title = "rows";
		private String row;
		private String cell;

		public Rows(String path) throws IOException {
			super(path);
		}

		public void FOR_ROWS() {
			for (String r : new String[] {"a", "b"}) {
				row = r;
				// Each call prints the FOR_ROWS body once with row set, and the nested FOR_CELLS
				// section inside it reads that row.
				printTemplate();
			}
		}

		public void FOR_CELLS() {
			for (String c : new String[] {"1", "2"}) {
				cell = row + c;
				printTemplate();
			}
		}

		public String cell() {
			return cell;
		}
	}

	public void testTemplate() throws IOException {
		File out = File.createTempFile("rows", ".txt");
		out.deleteOnExit();
		Rows rows = new Rows(out.getPath());
		rows.readTemplate(TestReport.class, "rows.txt");
		rows.printTemplate();
		rows.close();
		// Rows a and b each print two cells, the row plus "1" and "2", giving [a1 a2 ][b1 b2 ].
		assertEquals("rows: [a1 a2 ][b1 b2 ]\n", Files.readString(out.toPath()));

		rows = new Rows(out.getPath());
		rows.readTemplate(TestReport.class, "unknown.txt");
		try {
			rows.printTemplate();
			fail();
		} catch (IllegalArgumentException e) {
			// The message names the marker, here nothing, which has neither a public method nor a
			// public field.
			assertTrue(e.getMessage().contains("nothing"));
		}
		rows.close();
	}
}
