package network.analyser.synthesis;

import embedded.system.kernel.m2.Bus;
import embedded.system.kernel.m2.Frame;

import java.util.HashMap;

public class Analyser {
	private Bus bus;
	private HashMap<Frame, Double> c; 	// maximum transmission times Ci
	private HashMap<Frame, Double> b; 	// blocking times Bi
	private HashMap<Frame, Double> w;	// worst-case queuing delay Wi
	private HashMap<Frame, Double> r; 	// response time max Ri
	private HashMap<Frame, Double> d; 	// running SUM of response times Ri, recorded for frames missing their deadline
	private HashMap<Frame, Double> cp; 	// committed transmission times CPi (segmented messages)
	private HashMap<Frame, Double> cl; 	// CLi (loss of priority because of msg segmentation)
	private boolean debug;
	/**
	 * This is static, so each new Analyser replaces the bit-stuffing value used by every instance
	 * and by transmissionTime.
	 */
	private static int max_bit_stuffing = 0;
	private double error_coef;

    public Analyser(Bus bb, int err, int mbs, boolean debugMode) {
		bus=bb;
		c = new HashMap<Frame, Double>();
		cp = new HashMap<Frame, Double>();
		cl = new HashMap<Frame, Double>();
		b = new HashMap<Frame, Double>();
		w= new HashMap<Frame, Double>();
		r = new HashMap<Frame, Double>();
		d =  new HashMap<Frame, Double>();
		debug = debugMode;
		// For example, err=5 gives 1.05, which scales each frame's load in busLoad.
		error_coef = 1.0 + err/100.0;
		max_bit_stuffing = mbs;
	}
	
	/**
	 * The order of steps matters: blocking needs c, queuing needs b, cp and cl, and the deadline
	 * checks need r.
	 */
	public boolean basicAlgorithm() {
		maximumTransmissionTimes();	
		blockingTimes();
		worstCaseQueuingDelay();
		responseTimes();
		return deadlineChecks();
	}
	
	public boolean revisedAlgorithm() {
		maximumTransmissionTimes();	
		blockingTimes();
		revisedWorstCaseQueuingDelay();
		return deadlineChecks();
	}

	private void maximumTransmissionTimes() {
		for (Frame f : bus.getFrames()) {
			double cc = 0;
			double ccp = 0;
			double ccl = 0;
			int dlc = f.getDlc();
			if (dlc<=8) {
				cc = transmissionTime(f,bus);
				ccp = 0;
				ccl = cc;
			} else { // case of message segmentation
				// Segmented payloads are split into n full segments plus a last one of p bytes.
				// For example, dlc=20 gives n=ceil(20/7)-1=2 and p=20-14+1=7, so C = 2*cc7 + ccl.
				int n = (int)Math.ceil(dlc / 7.0) - 1;
				int p = dlc - n * 7 + 1;
				double speed = bus.getSpeed();
				double cc7 = Frame.getMaxBits(bus, max_bit_stuffing, 8) / speed;
				ccl = Frame.getMaxBits(bus, max_bit_stuffing, p) / speed;
				ccp = n * cc7;
				cc = n * cc7 + ccl;
			}
			c.put(f,cc);
			cp.put(f, ccp);
			cl.put(f, ccl);
		}	
	}

	private void blockingTimes() {		
		double speed = bus.getSpeed();
		double cmax = Frame.getMaxBits(bus, max_bit_stuffing, 8) / speed;
		for (Frame f : bus.getFrames()) {
			if (f.isExcludeFromTimingAnalysis()) continue;
			double bb = 0;
			int m = f.getFrameId();
			for (Frame f2 : bus.getFrames()) {
				if (f2.isExcludeFromTimingAnalysis()) continue;
				int m2 = f2.getFrameId();
				// A higher id means a lower priority. Blocking is the longest lower-priority C,
				// capped at one 8-byte frame time. It is 0 when no lower-priority frame exists.
				if (m2 > m) {
					double ck = c.get(f2);
					if (bb < ck) bb = ck;
				}
			}
			b.put(f,Math.min(cmax,bb));
		}	
	}

	/**
	 * The worst-case queuing delay Wi is computed as successive approximations of the smallest value
	 * satisfying the following condition.
	 */
	private void worstCaseQueuingDelay() {
		for (Frame f : bus.getFrames()) {
			if (f.isExcludeFromTimingAnalysis()) continue;
			//o_m is the worst-case scenario itself, i.e. the moment the message is posted in the queue
			// we can assume that it happens after blocking Bm
			double bm = b.get(f);
			// wmax is the largest delay that still meets the deadline, deadline - jitter - CL, so
			// iteration stops once it is exceeded.
			double wm =  worstCaseQueuingDelay(bm,bm,f.getFrameId(),f.getPeriod(),cp.get(f),f.getDeadline()-f.getJitter()-cl.get(f));
			w.put(f,wm);
		}		
	}

	/*
	 * WimodT =  BmT 1/t+ Sum j E hpCm Wm mod Tj Tj *Cj 1/t + Cp T
	 */
	private Double worstCaseQueuingDelay(double wm, double bm, int m, double period, double cpm, double wmax) {
		double s = 0;
		double tau = 1.0/bus.getSpeed();
		for (Frame f : bus.getFrames()) {
			if (f.isExcludeFromTimingAnalysis()) continue;
			int m2 = f.getFrameId();
			if (m2 < m) { // f is in hpCm
				double x = Math.ceil( (wm + f.getJitter() + tau)/f.getPeriod() );
				s += x * c.get(f);
			}
		}
		double wmp = Math.ceil((wm+tau)/period) * cpm;
		double wm1 = bm + s + wmp;
		// Convergence needs exact double equality. Otherwise the method recurses until the value
		// passes wmax.
		if (wm==wm1) return wm;
		if (wm1 > wmax) return wm1; // response past the deadline: non schedulable -> end
		return worstCaseQueuingDelay(wm1,bm,m,period,cpm,wmax);
	}
	
	private void responseTimes() {
		for (Frame f : bus.getFrames()) {
			if (f.isExcludeFromTimingAnalysis()) continue;
			r.put(f,f.getJitter() + w.get(f) + cl.get(f));
		}
	}
	
	/*
	 * Better worst-case queuing delay, by studying the length of the busy period Wi 
	 * (with a sure response time).
	 * Tm = Bm 1/t + q_m *Cm +Sum j e hpCm Tm mod Tj Tj *Cj 1/t + Cp T
	 * 
	 */
	private void revisedWorstCaseQueuingDelay() {
		for (Frame f : bus.getFrames()) {
			if (f.isExcludeFromTimingAnalysis()) continue;
			double clm = cl.get(f);
			double bm = b.get(f);
			int m = f.getFrameId();
			double tm = busyPeriods(clm, bm, m);
			double jitter = f.getJitter();
			double period = f.getPeriod();
			double qm = Math.ceil((tm + jitter)/period);
			double dm = f.getDeadline();
			// An infinite busy period makes rm infinite, so the loop breaks after its first pass,
			// even though qm is infinite too.
			double rm = Double.isInfinite(tm) ? tm : 0; // level overloaded: never meets its deadline
			double wm0 = bm; // wm(0) de depart
			for (int q=0; q<qm; q++) {
				double wmq = queuingDelay(bm, q, clm, wm0, m, period, cp.get(f), jitter, dm);
				double rmq = jitter + wmq - q*period + clm;
				rm = Math.max(rm, rmq);
				if (rm > dm) break;
				// The next instance's delay starts from this instance's delay plus its last
				// segment.
				wm0 = wmq + clm;
			}
			r.put(f, rm);
		}
	}
	
	/*
	 * Tm = Bm 1/s + Sum j E hpCm Tj is recopied in order to avoid
	 * confusion with the initial value of wm 
	 */
	private double busyPeriods(double tm0, double bm, int m) {
		double sum = 0;
		double load = 0;
		for (Frame f : bus.getFrames()) {
			if (f.isExcludeFromTimingAnalysis()) continue;
			int m2 = f.getFrameId();
			// The busy period includes the frame itself (<=), unlike the queuing delay (<).
			if (m2<=m) { // f is in hpCm
				sum += Math.ceil( (tm0+ f.getJitter()) /f.getPeriod() ) * c.get(f);
				load += c.get(f) / f.getPeriod();
			}
		}
		// With utilisation above 1 the fixed point does not exist, so return before recursing.
		if (load > 1) return Double.POSITIVE_INFINITY; // the busy period never ends
		double tm = bm + sum;
		if (tm==tm0) return tm;
		return busyPeriods(tm, bm, m);
	}
	
	/*
	 *  WMq = BMq + (q * CM) + (PROCHAIN JUSQUE LA)T
	 *  
	 *  La condition d’arret de cette équation ne doit plus impliquer wm pour deux raisons :
	 * 	• la condition ”wm2=wm1” n’est pas valable pour le prochain q
	 *  • si rm deepasse dm, on considère que le message est non ordonnançable.
	 */
	private double queuingDelay(double bm, int q, double clm, double wm0, int m, double period, double cpm, double jitter, double dm) {
		double sum = 0;
		double tau = 1.0/bus.getSpeed();
		for (Frame f : bus.getFrames()) {
			if (f.isExcludeFromTimingAnalysis()) continue;
			int m2 = f.getFrameId();
			if (m2<m) { // f is in hpCm
				// TODO Relation entre tau et cj
				sum += Math.ceil( (wm0 + f.getJitter() + tau)/f.getPeriod() ) * c.get(f);
			}
		}
		double prev = Math.ceil((wm0+tau)/period) * cpm; 
		double wm = bm + q * clm + sum + prev;
		double rm = jitter + wm - q*period + clm;
		// A NaN would never equal wm0, so returning early stops unbounded recursion.
		if (Double.isNaN(wm)) return wm0; // does not converge -> end (to avoid a StackOverflow exception)
		if (rm > dm) return wm; // non schedulable -> end 
		if (wm==wm0) {
			return wm; // converges -> end
		}
		return queuingDelay(bm,q,clm,wm,m,period,cpm,jitter,dm);
	}
	
	/**
	 * A bus meets its deadline if every message meets its deadline
	 * (isn't it obvious ? :-)
	 */
	private boolean deadlineChecks() {		
		boolean good=true;		
		double sum = 0;
		for (Frame f : bus.getFrames()) {
			if (f.isExcludeFromTimingAnalysis()) continue;
			double rr = r.get(f);
			double dd = f.getDeadline();
			sum+=rr;
			if (rr>dd) {
				good=false;
				// This stores the running sum up to this frame, which includes frames that met
				// their deadline.
				d.put(f,sum);
				if (debug)
					System.out.println(f.getName()+" missing deadline: "+dd+" response time max: "+rr);
			}
		}
		if (debug)
			System.out.println(bus.getName()+" SUM response time max: "+sum);
		return good;
	}
	
	/**
	 * An excluded or not-yet-analysed frame has no entry, so unboxing the null throws
	 * NullPointerException.
	 */
	public double getResponseTimeMax(Frame f) {
		return r.get(f);
	}
	
	public double getBlockingTime(Frame f) {
		return b.get(f);
	}

	public double getTransmissionTime(Frame f) {
		return c.get(f);
	}
	
	public double busLoad() {
		double busLoad = 0;		
		for (Frame f : bus.getFrames()) { // assuming that messages are periodic
			if (f.isExcludeFromTimingAnalysis()) continue;
			Double cc = c.get(f);
			busLoad += cc / (f.getPeriod() ) * error_coef;
		}
		return busLoad;
	}
	
    public static double transmissionTime(Frame f, Bus b) {                 
        return Frame.getMaxBits(b, max_bit_stuffing, f.getDlc()) / b.getSpeed();
    }
}
