/*
 * Groups the allocations that share one mark and maps them onto a frame on a bus. The group cycle
 * is fixed at construction as the smallest allocation cycle, and partitionTotalSize sums the
 * signal sizes so callers can test the group against 64. configureFrame reuses a frame that
 * already carries one of the signals on the bus, or else creates a cyclic frame, then appends the
 * missing signals. splitPartition breaks an oversized group into first-fit sub-groups, renaming
 * allocations and reporting the new marks.
 */
package network.analyser.synthesis;

import embedded.system.kernel.m2.Allocation;
import embedded.system.kernel.m2.Bus;
import embedded.system.kernel.m2.ECU;
import embedded.system.kernel.m2.Frame;
import embedded.system.kernel.m2.Signal;

import java.util.ArrayList;
import java.util.HashMap;

public class FramePartition {
  
  private String mark;
  private ArrayList <Allocation> allocations;
  private double cycle;
  private boolean removeSporadics;
  
  public FramePartition (ArrayList <Allocation> allocs, String partMark, boolean withoutSporadics) {
    this.allocations = allocs;
    this.mark = partMark;
    this.cycle = computeCycle();
    // Sporadic handling is only enabled when the group has more than one allocation.
    this.removeSporadics = withoutSporadics && allocations.size() > 1;
  }
  
  private double computeCycle () {
    // The start value is an upper bound, so an empty group reports a cycle of 100000.
    double min = 100000;       
    for (Allocation alloc : allocations) {
      double cycleOf;
      if (removeSporadics) { 
        Signal sig = alloc.getSignal();
        if (sig.isSporadic())
          cycleOf = sig.getDeadline() / 2;
        else
          cycleOf = alloc.getCycle(); 
      }
      else 
        cycleOf = alloc.getCycle();
      min = Math.min (min, cycleOf);
    }
    return min;  
  }
  
  public double partitionCycle () {
    return cycle;
  }
  
  /**
   * Returns the first frame on this bus found across the allocations in list order, or null when
   * no signal is mapped to that bus yet.
   */
  public Frame searchRepresentingFrame (Bus bus) {
    Frame res = null;
    for (Allocation alloc : allocations) {
      ArrayList<Frame> frames = alloc.getSignal().getFrames();
      for (Frame frame : frames) {
        if (frame.getBus() == bus) {
          res = frame;
          break;
        }
      }
      if (res != null)
        break;
    }
    return res;
  }

  public int partitionTotalSize () {
    int total = 0;
    for (Allocation alloc : allocations) {
      total += alloc.getSignal().getSize(); 
    }
    return total;
  }
  
  public void configureFrame (Bus bus, ECU ecu, String frameMark, ArrayList<Frame> generatedFrames) {
    Frame frame = null;
    boolean need = false;
    double jitter = 0;
    double deadline = 100000;
    
    frame = searchRepresentingFrame (bus);
    if (frame == null) {
      // A fresh frame takes the group cycle and is recorded in generatedFrames; need ensures only
      // such a frame gets the jitter and deadline set below.
      frame = bus.addCyclicFrame (frameMark, 0, cycle, cycle, 1, 0.0, ecu, 0.0);
      generatedFrames.add (frame);
      need = true;
    }

    int pos = 0;
    for (Allocation alloc : allocations) {
      Signal signal = alloc.getSignal();
      ArrayList<Signal> frameSignals = frame.getSignals();
      if (!frameSignals.contains(signal)) {
        frameSignals.add (signal);
        signal.addFrame (frame);
        signal.setPosition(pos, frame);
        pos += signal.getSize();
        
        Double jit = signal.getJitter();
        // A missing jitter counts as 0; the frame jitter is the largest signal jitter and its
        // deadline the smallest derived deadline.
        if (jit == null) jit = 0.;
        jitter = Math.max (jitter, jit);
        deadline = Math.min (deadline, deadline (signal));
      }
    }
    
    if (need) {
      frame.getTrigger().setJitter(jitter);
      frame.setDeadline(deadline);
    }
    // Runs whether or not the frame is new, so a reused frame's DLC reflects the appended signals.
    frame.updateDLC();
  }
  
  private double deadline (Signal signal) {
    Double dl = signal.getDeadline();
    // A missing deadline counts as 1000; with sporadic removal on, a sporadic signal's deadline is
    // halved, e.g. 40 gives 20.
    if (dl == null)
      dl = 1000.;
    if (removeSporadics && signal.isSporadic())
      return dl / 2;  
    return dl;
  }

  public void splitPartition (ArrayList<String> newMarks) {
    ArrayList<Integer> subMarksSize = new ArrayList<Integer> ();
    HashMap<Allocation, Integer> subs = new HashMap<Allocation, Integer> ();
    
    subMarksSize.add (0);
    
    ArrayList<Allocation> sortedPartition = new ArrayList<Allocation> ();
    // Reads element 0 directly, so the group must not be empty.
    sortedPartition.add (allocations.get(0));
    String prefix = mark;
    // Trier les signaux
    for (int i = 1; i < allocations.size(); i++) {
      Allocation alloc = allocations.get(i);
      int k = -1;
      for (int j = 0; j < sortedPartition.size(); j++) {
        Allocation other = sortedPartition.get(j);
        // Each allocation is inserted before the first already-sorted one whose comparTo returns
        // true, or appended when none does.
        if (other.comparTo(alloc)) {
          k = j;
          break;
        }
      }
      if (k < 0)
        sortedPartition.add(alloc);
      else 
        sortedPartition.add(k, alloc);
    }
    
    for (Allocation alloc : sortedPartition) {
      int sz = alloc.getSize();
      // On test premire partition en premier
      boolean found = false;
      for (int i = 0; i < subMarksSize.size(); i ++) {  
        int szi = subMarksSize.get(i); 
        // First fit: sizes 40, 30, 20 put 40 in bin 0, open bin 1 for 30 since 70 > 64, then put
        // 20 in bin 0 for 60.
        if ((szi + sz) <= 64) {
          found = true;
          subMarksSize.set (i, szi+sz);
          subs.put (alloc, i);
          break; 
        }
      }
      if (!found) {
        // Ajouter un submark
        subMarksSize.add (sz);
        subs.put (alloc, subMarksSize.size() - 1);
      }
    }
   
    for (Allocation alloc : sortedPartition) {
      Integer subIndex = subs.get (alloc);
      // Bin 0 keeps the original mark; bin i becomes mark_i, and only these suffixed marks are
      // added to newMarks.
      if (subIndex > 0)
        alloc.setMark (prefix + "_" + subIndex);
    }
    
    for (int i = 0; i < subMarksSize.size(); i++) {
      if (i > 0)
        newMarks.add (prefix + "_" + i);
    }
  }

}
