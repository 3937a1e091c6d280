/*
 * Packs allocations into frames on one bus and assigns CAN identifiers. strategy() groups an ECU's
 * allocations by mark into partitions and sums each partition's bus weight divided by its cycle
 * into a load. At levels 3 and above it splits oversized partitions and recomputes the load;
 * otherwise it returns -1 when a partition does not fit. chooseIds() then gives unassigned frames
 * evenly spaced IDs, most urgent first.
 */
package network.analyser.synthesis;

import embedded.system.kernel.m2.Allocation;
import embedded.system.kernel.m2.Bus;
import embedded.system.kernel.m2.Frame;

import java.util.ArrayList;

public class CanMatrixOptimizer extends MatrixOptimizer {

	private FrameBuilder builder;

	public CanMatrixOptimizer(Bus b, FrameBuilder fb) {
		bus = b;
		generatedFrames = new ArrayList<>();
		builder = fb;
	}
	
	@Override
    protected double strategy(ArrayList<Allocation> allocSurEcu, int strategieLevel, ArrayList<String> marks, boolean dynamic) {
		double u = 0;
    	for (Allocation a : allocSurEcu) {
			if (dynamic) {
				// In dynamic mode each allocation gets a candidate frame searched at this level
				// before its mark is computed. Marks are deduplicated, so each distinct mark
				// yields one partition.
				builder.searchCandidateFrame(bus, a, strategieLevel);
			}
			String m = computeMark(a,strategieLevel);
			if (!marks.contains(m)) marks.add(m);
		}
    	ArrayList<String> newMarks = new ArrayList<String>();
	   	for (String m : marks) {
	   		FramePartition part = creerPartition(allocSurEcu, m, strategieLevel==4);
	   		int sz = part.partitionTotalSize();
	   		double c = part.partitionCycle();
	   		// A partition fits if its size is at most 64, or if the bus is J1939. Its load is
	   		// weight divided by cycle, so a weight of 100 over a cycle of 10 adds 10.
	   		if (sz<=64 || bus.isJ1939()) {	// segmentation	   			
		   		int x = busWeight(bus,sz);
		   		u += x / c;
	   		} else {
	   			// Levels below 3 cannot split, so a single oversized partition rejects the
	   			// strategy with -1.
	   			if (strategieLevel<3) return -1;
	   			part.splitPartition(newMarks);
	   		}
	   	}
	   	if (strategieLevel<3) return u;
	   	// second pass
	   	u = 0;
	   	// The second pass recomputes the load from zero over the original marks plus the split
	   	// ones. Any partition that is still oversized rejects the whole strategy.
	   	marks.addAll(newMarks);
	   	for (String m : marks) {
	   		FramePartition part = creerPartition(allocSurEcu, m, strategieLevel==4);
	   		int sz = part.partitionTotalSize();
	   		if (sz<=64 || bus.isJ1939()) {
		   		double c = part.partitionCycle();
		   		int x = busWeight(bus,sz);
		   		u += x / c;
	   		} else return -1;	   		
	   	}
	   	return u;
	}
	

	@Override
	protected void chooseIds() {
		ArrayList<Frame> frames = bus.getFrames();
		int offset = bus.isExtended()?2048:0;
		int n = frames.size();
		// IDs are spread over 0..2047. For example, with 3 frames h is 511 and the IDs go 255,
		// 766, 1277, each shifted by 2048 on extended buses.
		int h = 2047 / ( n + 1 );
		int h0 = h / 2;
		int k = h0 + offset;
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (Frame f : frames) {
			// Positive IDs are kept and reserved. Only frames with ID 0 receive a new one.
			if (f.getFrameId()<=0) continue;
			ids.add(f.getFrameId());
		}
		ArrayList<Frame> toAffect = new ArrayList<Frame>();
		for (Frame f : frames)
			if (f.getFrameId()==0) toAffect.add(f);
		int sz = toAffect.size();
		while (sz > 0) {
			Frame ff = null;
			// Choose the unassigned frame with the smallest deadline minus jitter, with ties going
			// to the shorter period, so the most urgent frame takes the lowest remaining ID.
			for (Frame f : toAffect) {
				if (ff==null) {ff=f; continue ;}
				double pf = f.getDeadline() - f.getJitter();
				double pff = ff.getDeadline() - ff.getJitter();
				if (pf < pff) ff = f;
				if (pf == pff) {if (f.getPeriod() < ff.getPeriod()) ff = f;}
			}
			while (ids.contains(k)) k+=h;
			ff.setFrameId(k);
			k+=h;
			toAffect.remove(ff);
			sz--;
		}
		
	}


}
