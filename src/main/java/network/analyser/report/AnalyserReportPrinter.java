/*
 * Renders an HTML report for the frame builder's buses by walking them with cursor fields. Each
 * FOR_ loop sets currentBus, currentEcu, currentFrame or currentSignal and then calls
 * printTemplate(). The accessor methods read those cursors, and the reader or its per-bus
 * Analyser, to give values such as names, timings and pass/fail colours. An accessor works only
 * while the loop that sets its cursor has set it.
 */
package network.analyser.report;

import embedded.system.kernel.m2.Bus;
import embedded.system.kernel.m2.ECU;
import embedded.system.kernel.m2.Frame;
import embedded.system.kernel.m2.Signal;

import java.io.IOException;
import java.util.Date;

import network.analyser.synthesis.Analyser;
import network.analyser.synthesis.FrameBuilder;

public class AnalyserReportPrinter extends TemplatePrinter {

    /**
     * Both colours are CSS rgb() strings returned by the *Color methods: green when a timing or
     * load check passes, red when it fails.
     */
    public static final String Red = "rgb(255, 196, 196)";
    public static final String Green = "rgb(196, 255, 196)";

    private FrameBuilder reader;
    public String projectName;
    /**
     * Cursor fields set only by the FOR_ loops. The accessors dereference them without null
     * checks, so each accessor needs its loop to have set its field first.
     */
    private Bus currentBus;
    private ECU currentEcu;
    private Frame currentFrame;
    private Signal currentSignal;

    /**
     * Defaults to the JVM's user.name system property when the printer is constructed.
     */
    public String author = System.getProperty("user.name");

    public AnalyserReportPrinter(String name, String htmlFilePath, FrameBuilder r) throws IOException {
        super(htmlFilePath);
        projectName = name;
        reader = r;
    }

    public Date date() {
        return new Date();
    }

    public String bus_name() {
        return currentBus.getName();
    }

    public String ecu_name() {
        return currentEcu.getName();
    }

    public double bus_error() {
        return reader.getError_percent();
    }

    public String protocol() {
        return currentBus.getProtocol();
    }

    public String bit_stuffing_max() {
        // Zero from the builder is printed as the text "No Max". Any other value is printed as its
        // decimal digits.
        int mbs = reader.getMax_bit_stuffing();
        if (mbs == 0) return "No Max";
        return "" + mbs;
    }

    public double speed() {
        return currentBus.getSpeed();
    }

    public int nb_frames() {
        return currentBus.getFrames().size();
    }

    public String frame_name() {
        return currentFrame.getName();
    }

    public int frame_id() {
        return currentFrame.getFrameId();
    }

    public int dlc() {
        return currentFrame.getDlc();
    }

    public String source_ecu() {
        ECU ecu = currentFrame.getEcu();
        // A frame with no sending ECU prints "?" instead of dereferencing null.
        if (ecu == null) return "?";
        return ecu.getName();
    }

    public double period() {
        return currentFrame.getPeriod();
    }

    public double jitter() {
        return currentFrame.getJitter();
    }

    public double deadline() {
        return currentFrame.getDeadline();
    }

    public double blockingTime() {
        // Each timing accessor fetches the Analyser for currentBus again and queries it for
        // currentFrame, so both cursors must be set.
        Analyser a = reader.getAnalyse(currentBus);
        return a.getBlockingTime(currentFrame);
    }

    public double transmissionTime() {
        Analyser a = reader.getAnalyse(currentBus);
        return a.getTransmissionTime(currentFrame);
    }

    public double responseTime() {
        Analyser a = reader.getAnalyse(currentBus);
        return a.getResponseTimeMax(currentFrame);
    }

    public String responseTimeColor() {
        // The comparison is inclusive: a response time of 10.0 against a deadline of 10.0 is still
        // green.
        if (responseTime() <= deadline()) return Green;
        return Red;
    }

    public String signalResponseTimeColor() {
        if (responseTime() <= signal_deadline()) return Green;
        return Red;
    }

    public double busLoad() {
        Analyser a = reader.getAnalyse(currentBus);
        // The analyser's load is a fraction scaled to percent. For example, 0.85 becomes 85.0, and
        // any value below 100 is coloured green.
        return a.busLoad()*100;
    }

    public String busLoadColor() {
        if (busLoad()<100) return Green;
        return Red;
    }

    public String signal_name() {
        return currentSignal.getName();
    }

    public int position() {
        return currentSignal.getPosition(currentFrame);
    }

    public int size() {
        return currentSignal.getSize();
    }

    public String order() {
        return currentSignal.getBitOrder();
    }

    public double signal_deadline() {
        Double d = currentSignal.getDeadline();
        // A missing or zero signal deadline falls back to the frame's deadline. For example, a
        // signal with 0 uses a frame deadline of 20.
        if (d == null || d == 0) return deadline();
        return d;
    }

    // Loop Method
    public void FOR_BUSES() {
        // Only CAN buses produce a section here, while FOR_FRAMES and FOR_SIGNALS walk every bus
        // the reader returns.
        for (Bus b : reader.getBuses()) {
            if (!b.isCan()) continue;
            currentBus = b;
            printTemplate();
        }
    }

    public void FOR_ECUS() {
        for (ECU ecu : reader.getEcus()) {
            currentEcu = ecu;
            printTemplate();
        }
    }

    public void FOR_FRAMES() {
        for (Bus b : reader.getBuses()) {
            currentBus = b;
            for (Frame f : b.getFrames()) {
            	// Frames flagged as excluded from timing analysis are skipped both here and in
            	// FOR_SIGNALS.
            	if (f.isExcludeFromTimingAnalysis()) continue;
                currentFrame = f;
                printTemplate();
            }
        }
    }

    public void FOR_SIGNALS() {
        // We need to keep references to current objects here!
        for (Bus b : reader.getBuses()) {
            // currentBus and currentFrame are updated along with currentSignal because position(),
            // signal_deadline() and signalResponseTimeColor() read the enclosing frame and bus.
            currentBus = b;
            for (Frame f : b.getFrames()) {
            	if (f.isExcludeFromTimingAnalysis()) continue;
                currentFrame = f;
                for (Signal s : f.getSignals()) {
                    currentSignal = s;
                    printTemplate();
                }
            }
        }
    }
}
