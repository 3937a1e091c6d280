/*
 * Builds frames for a bus from signal allocations, one ECU at a time. For each ECU, buildFrames
 * scores strategy levels with the overridable strategy method, keeps the level with the lowest
 * positive bus utilization, and reruns that level with dynamic set to true to collect marks.
 * Allocations sharing a mark become one FramePartition, which adds its frame to generatedFrames.
 * Marks come from computeMark, which reuses an existing frame name or falls back to the
 * level-based naming. bus must be set before generateFrames runs, and chooseIds is called last.
 */
package network.analyser.synthesis;

import embedded.system.kernel.m2.Allocation;
import embedded.system.kernel.m2.Bus;
import embedded.system.kernel.m2.ECU;
import embedded.system.kernel.m2.Frame;
import embedded.system.kernel.m2.Signal;
import embedded.system.kernel.m2.SystemDescriptionESK;

import java.util.ArrayList;

public abstract class MatrixOptimizer {
  protected Bus bus;
  protected ArrayList<Frame> generatedFrames;

  public ArrayList<Frame> generateFrames (ArrayList<ECU> listEcus, ArrayList<Allocation> allocs) {
    for (ECU ecu : listEcus) {
      ArrayList<Allocation> allocSurEcu = filter (allocs, ecu);
      if (ecu != null) 
        buildFrames (allocSurEcu);
    }
    chooseIds ();
    return generatedFrames;
  }
  
  protected void buildFrames (ArrayList<Allocation> allocSurEcu) {
    ECU ecu = allocSurEcu.get(0).getEcu();
    double [] utilization = {0, 0, 0, 0, 0};
    // Starts above any real utilization, so the first positive score wins; zero scores are
    // skipped, so the base strategy leaves bestIndex at -1.
    double best = Integer.MAX_VALUE;
    int bestIndex = -1;
    // Tries levels 0 to 3; for scores 0.4, 0.25, 0 and 0.3, level 1 is chosen.
    for (int level = 0; level < 4; level++) {
        ArrayList<String> marks = new ArrayList<String> ();
        utilization [level] = strategy(allocSurEcu, level, marks, false) / bus.getSpeed();
        if (best > utilization[level] && utilization[level] > 0) {
          best = utilization[level];
          bestIndex = level;
        }
    }
    if (bestIndex < 0) {
      System.err.println ("Matrix not generated, to many allocation on "+ ecu.getName());
      return;
    }

    // The marks filled during the scoring runs are discarded; only this final run's marks become
    // frames.
    ArrayList<String> marks = new ArrayList<String> ();
    strategy(allocSurEcu, bestIndex, marks, true);
    
    for (String mark : marks) {
      FramePartition part = creerPartition (allocSurEcu, mark, bestIndex == 4);
      part.configureFrame (bus, ecu, "fr_" + mark, generatedFrames);
    }  
  }
  
  protected void chooseIds () {
  }

  // Overridden by the bus-specific optimizers
  protected double strategy(ArrayList<Allocation> allocSurEcu, int strategieLevel, ArrayList<String> marks, boolean dynamic) {
    return 0;
  }
  
  private ArrayList<Allocation> filter (ArrayList<Allocation> allocs, ECU ecu) {
    ArrayList<Allocation> res = new ArrayList<Allocation> ();
    for (Allocation alloc : allocs) {
      if (alloc.getEcu() == ecu)
        res.add (alloc);
    }
    return res;
  }

  protected FramePartition creerPartition (ArrayList<Allocation> allocs, String mark, boolean removeSporadics) {
    ArrayList<Allocation> res = new ArrayList<Allocation> ();
    for (Allocation alloc : allocs) {
      if (alloc.getMark().equals(mark))
        res.add (alloc);
    }
    return new FramePartition (res, mark, removeSporadics);
  }
  
  protected String computeMark (Allocation alloc, int strategieLevel) {
    Signal sig = alloc.getSignal();
    Frame frame = sig.getFrame(bus);
    // A signal already placed in a frame on this bus keeps that frame's name as its mark, so it
    // stays grouped with that frame.
    if (frame != null) {
      alloc.setMark(frame.getName());
      return alloc.getMark();
    }

    return computeMark4Strategy (alloc, strategieLevel, sig);
  }
  
  public int busWeight(Bus bus, int size) {
    // Payloads over 64 bits only get a weight on J1939 buses; other buses return 0.
    if (size > 64) {
      if (bus.isJ1939()) {
        // Splits the payload into 56-bit chunks: for 120 bits, n=2 and rem=8, giving twice the
        // weight of an 8-unit frame plus the weight for 8.
        int n = (int) Math.floor(size / 56.0);
        int rem = size - n * 56;
        int x = Frame.getMaxBits(bus, 0, 8);
        int y = 0;
        if (rem > 0)
          y = Frame.getMaxBits(bus, 0, rem);
        return n * x + y;
      } else
        return 0;
    } else {
      int dlc = SystemDescriptionESK.size2dlc(size);
      return Frame.getMaxBits(bus, 0, dlc);
    }
  }
  
  public double computeCycle (Allocation alloc, Signal sig) {
    Double signalCycle = sig.getCycle();
    // A positive signal cycle takes precedence over the allocation's cycle.
    if (signalCycle != null && signalCycle > 0) 
      return signalCycle;
    else
      return alloc.getCycle();
  }
  
  public String defaultMark (Allocation alloc, ECU ecu, int strategieLevel, double cycle) {
    // Level 0 gives one mark per ECU, and level 1 one per ECU and rounded cycle (a 10.4 cycle
    // gives name_10). Higher levels use getMarkEcu_Fct.
    switch (strategieLevel) {
    case 0:
      return ecu.getName();
    case 1:
      return ecu.getName() + "_" + Math.round(cycle);
    case 2:
      return alloc.getMarkEcu_Fct();
    case 3:
      return alloc.getMarkEcu_Fct();
    case 4:
      return alloc.getMarkEcu_Fct();
    default:
      return alloc.getMarkEcu_Fct();      
    }
  }
  
  protected String computeMark4Strategy (Allocation alloc, int strategieLevel, Signal sig) {
    ECU ecu = alloc.getEcu();
    double cycle = computeCycle (alloc, sig);
    
    // Below level 4, each sporadic signal gets its own mark; at level 4 and above, sporadics are
    // pooled by deadline, or by cycle when no deadline is set.
    if (sig.isSporadic()) {
      if (strategieLevel < 4)
        alloc.setMark (sig.getName());
      else {
        double post = sig.getDeadline() > 0 ? sig.getDeadline() : cycle;
        alloc.setMark (ecu.getName() + "_piggyback_" + Math.round(post));
      }
    }
    else {
      String mark = defaultMark(alloc, ecu, strategieLevel, cycle);
      alloc.setMark (mark);
    }
    return alloc.getMark();
  }
}
