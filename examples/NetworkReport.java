import java.io.File;
import java.io.PrintWriter;

import network.analyser.synthesis.FrameBuilder;

/**
 * Reads a system description, builds its frames, analyses every bus,
 * writes the HTML report beside the CSV and prints the APerf export.
 */
public class NetworkReport {

	public static void main(String[] args) {
		File csvFile = new File(args[0]);
		FrameBuilder builder = new FrameBuilder();
		if (!builder.openCSV(csvFile)) {
			System.err.println("Can't read " + csvFile);
			System.exit(1);
		}
		builder.generateFrames();
		builder.computeAnalysis(false, 0, 0);
		String report = builder.report(csvFile.getName(), csvFile);
		System.out.println("Report written to " + report);
		PrintWriter out = new PrintWriter(System.out);
		builder.printCSVForAPerfOn(out);
		out.flush();
	}
}
