/*
 * Supplies frame-id assignment and a mark-based packing strategy for a LIN bus to MatrixOptimizer,
 * whose generateFrames FrameBuilder calls with the bus's ECUs and allocations. chooseIds fills in
 * ids for frames still at 0, and strategy returns 1 if the allocations fit at the current mark
 * level and -1 if not.
 */
package network.analyser.synthesis;

import embedded.system.kernel.m2.Allocation;
import embedded.system.kernel.m2.Bus;
import embedded.system.kernel.m2.Frame;

import java.util.ArrayList;

public class LinMatrixOptimizer extends MatrixOptimizer {
  private FrameBuilder builder;
  
  public LinMatrixOptimizer (Bus targetBus, FrameBuilder owner) {
    this.bus = targetBus;
    this.generatedFrames = new ArrayList<Frame>();
    this.builder = owner;
  }
  
  protected void chooseIds () {
    ArrayList<Frame> frames = bus.getFrames();
    int nextId = 0;
    ArrayList<Integer> ids = new ArrayList<Integer> ();
    
    for (Frame frame : frames)
      if (frame.getFrameId() > 0)
        ids.add (frame.getFrameId());
    
    ArrayList <Frame> toAffect = new ArrayList <Frame> ();
    for (Frame frame : frames)
      if (frame.getFrameId() == 0)
        toAffect.add (frame);
    
    // With ids 1 and 2 taken and two frames at 0, the first gets 0 and the second skips to 3;
    // negative ids are neither reserved nor replaced.
    for (Frame frame : toAffect) {
      while (ids.contains(nextId))
        nextId ++;
      frame.setFrameId (nextId);
      ids.add (nextId);
    }
  }
  
  protected double strategy(ArrayList<Allocation> allocSurEcu, int strategieLevel, ArrayList<String> marks, boolean dynamic) {
    for (Allocation alloc : allocSurEcu) {
      if (dynamic)
        builder.searchCandidateFrame(bus, alloc, strategieLevel);
      String mark = computeMark (alloc, strategieLevel);
      if (!marks.contains(mark))
        marks.add(mark);
    }
    ArrayList<String> newMarks = new ArrayList<String> ();
    for (String mark : marks) {
      // Level 4 builds partitions with sporadic removal requested; levels below 3 may not split,
      // so any group over 64 fails.
      FramePartition part = creerPartition (allocSurEcu, mark, strategieLevel == 4);
      int sz = part.partitionTotalSize();
      if (sz > 64) {
        if (strategieLevel < 3)
          return -1;
        part.splitPartition (newMarks);
      }      
    }
    if (strategieLevel < 3)
      return 1;
    marks.addAll (newMarks);
   
    // Groups are checked again after splitting, and success also needs at most 60 marks.
    for (String mark : marks) {
      FramePartition part = creerPartition (allocSurEcu, mark, strategieLevel == 4);
      int sz = part.partitionTotalSize();
      if (sz > 64) {
        return -1;
      }      
    }
    if (marks.size() <= 60)
      return 1;
    return -1;
  }
}
