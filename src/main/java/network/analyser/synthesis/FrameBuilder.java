/*
 * Extends a system description with frame synthesis and timing analysis for its buses. For each
 * bus, generateFrames gathers that bus's allocations and the ECUs they name, passes both to a CAN
 * or LIN matrix optimizer, and appends the frames it returns. computeAnalysis runs one Analyser
 * per bus with the given error and bit-stuffing parameters and stores it by bus, so getAnalyse
 * returns null for a bus until computeAnalysis has run.
 */
package network.analyser.synthesis;

import embedded.system.kernel.m2.Allocation;
import embedded.system.kernel.m2.Bus;
import embedded.system.kernel.m2.ECU;
import embedded.system.kernel.m2.Frame;
import embedded.system.kernel.m2.SystemDescriptionESK;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import network.analyser.report.AnalyserReportPrinter;

public class FrameBuilder extends SystemDescriptionESK {
  static String oldPath = null;
  protected HashMap<Bus, Analyser> mapAnalyser;
  protected ArrayList<Frame> generatedFrames;
  protected int parameter_mbs;
  protected int parameter_error;
  
  protected void initializeItems () {
    super.initializeItems();
    this.generatedFrames = new ArrayList<Frame>();
    this.mapAnalyser = new HashMap<Bus, Analyser>();
  }
  
  public void generateFrames () {
    for (Bus bus : buses) {
      generateFrames (bus);
    }    
  }

  /**
   * algoBasic selects basicAlgorithm, otherwise revisedAlgorithm; their boolean results are
   * dropped and only the Analyser is kept.
   */
  public void computeAnalysis (boolean algoBasic, int err, int mbs) {
    parameter_error = err;
    parameter_mbs = mbs;
    for (Bus bus : buses) {
      Analyser analyser = new Analyser (bus, err, mbs, false);
      if (algoBasic)
        analyser.basicAlgorithm();
      else
        analyser.revisedAlgorithm();
      mapAnalyser.put (bus, analyser);
    }
  }

  public Analyser getAnalyse (Bus bus) {
    return mapAnalyser.get(bus);
  }
  
  public int getMax_bit_stuffing () {
    return parameter_mbs;
  }

  public double getError_percent () {
    return parameter_error;
  }
  
  public void generateFrames (Bus bus) {
    ArrayList<Allocation> allocs = allocationsFilter (bus);
    ArrayList<ECU> listEcus = new ArrayList<ECU>();
    // Each ECU is kept once, in the order its first allocation appears.
    for (Allocation alloc : allocs) {
      ECU ecu = alloc.getEcu();
      if (!listEcus.contains(ecu))
        listEcus.add (ecu);    
    }
    if (bus.isCan()) {
      CanMatrixOptimizer optimizer = new CanMatrixOptimizer (bus, this); 
      ArrayList<Frame> newFrames = optimizer.generateFrames (listEcus, allocs);
      generatedFrames.addAll(newFrames);
    }
    else {
      LinMatrixOptimizer optimizer = new LinMatrixOptimizer (bus, this); 
      ArrayList<Frame> newFrames = optimizer.generateFrames (listEcus, allocs);
      generatedFrames.addAll(newFrames);
    }
  }
  
  /**
   * Does nothing in this class; LinMatrixOptimizer calls it for each allocation when its strategy
   * runs in dynamic mode.
   */
  protected void searchCandidateFrame (Bus bus, Allocation alloc, int level) {
    return;
  }
  
  private void basicRapport (Bus bus, int err, int mbs) {
    Analyser analyser = new Analyser (bus, err, mbs, true);
    System.out.println ("Bus " + bus.getName());
    System.out.print ("Basic Algorithm ");
    boolean res = analyser.basicAlgorithm ();
    System.out.println (res); 
    System.out.print ("Revised Algorithm ");
    res = analyser.revisedAlgorithm (); 
    System.out.println (res); 
  }
  
  public String report(String projectName, File csvFile) {
    String basePath = csvFile.getAbsolutePath();
    // The text after the last dot is replaced, so report.csv becomes report.html; a path with no
    // dot gives -1 and substring throws.
    int dot = basePath.lastIndexOf('.');
    String htmlFilePath = basePath.substring(0, dot) + ".html";
    return report(projectName, htmlFilePath);
  }
  
  public String report(String projectName, String htmlFilePath) {
    try {
      AnalyserReportPrinter printer = new AnalyserReportPrinter(projectName, htmlFilePath, this);

      printer.readTemplate(AnalyserReportPrinter.class, "ASchedReport.html");
      printer.printTemplate();
      printer.close();
      

    } catch (IOException e) {
      // On a write failure the trace is printed and the path is still returned, so the result does
      // not show whether the file was written.
      e.printStackTrace();
    }
    return htmlFilePath;
  }
   
  protected ArrayList<Allocation> allocationsFilter (Bus bus) {
    ArrayList<Allocation> res = new ArrayList<Allocation> ();
    for (Allocation alloc : allocations) {
      // Matches by reference, not equals, so only allocations holding this very Bus object are
      // kept.
      if (alloc.getBus() == bus)
        res.add (alloc);
    }
    return res;
  }
  
  public ArrayList<Frame> getGeneratedFrames () {
    return generatedFrames;
  }

}
