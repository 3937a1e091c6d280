/*
 * Reads a semicolon-separated description of an embedded system into in-memory object lists: ECUs,
 * buses, functions, function calls, flows, matrices and frames, signals, allocations and event
 * chains. It can also write part of that model back out as CSV. openCSV loads every line into
 * cells, then createItems walks the rows in order. A row whose first cell is a section name
 * switches the mode and re-indexes the column names. A row whose first cell is empty is handed to
 * the reader for the current mode. Readers resolve names through the linear get* lookups over
 * lists filled by earlier rows, so a section must come after the sections it references.
 */
package embedded.system.kernel.m2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class SystemDescriptionESK {
	/**
	 * Mode constants pick which reader dispatchLine calls for data rows; they are only used inside
	 * this class.
	 */
	private static final int MODE_ECU=0;
	private static final int MODE_BUS=1;
	private static final int MODE_CX=2;
	private static final int MODE_FCT=3;
	private static final int MODE_FX=4;
	private static final int MODE_FCTA=5;
	private static final int MODE_FXA=6;
	private static final int MODE_MATRIX=7;
	private static final int MODE_SIGNALS=8;
	private static final int MODE_SIA=9;
	private static final int MODE_CHAIN=10;
	
	/**
	 * Maps each column header of the current section to its cell index, starting at 1 because cell
	 * 0 holds the section name or is empty; it is rebuilt at every header row.
	 */
	protected HashMap<String,Integer> fields;
	/**
	 * Raw rows, one array per line, split on ';'; String.split drops trailing empty strings, so a
	 * row can be shorter than its header.
	 */
	protected ArrayList<String[]> cells;
	
	protected ArrayList<Bus> buses;
	protected ArrayList<Matrix> matrixes;
	protected ArrayList<Signal> signals;
	protected ArrayList<ECU> ecus;
	
	private ArrayList<Function> functions;
	private ArrayList<Flow> flows;
	protected ArrayList<Allocation> allocations;
	private ArrayList<FunctionCall> calls;
	private ArrayList<Chain> chains;

	/**
	 * Reads the file at once; if it does not exist, openCSV returns false and all lists stay
	 * empty.
	 */
	public SystemDescriptionESK(String csvFile) {
		initializeItems();
		File file=new File(csvFile);
		openCSV(file);
	}

	public SystemDescriptionESK() { 
		initializeItems();
	}
	
	protected void initializeItems() {
		buses=new ArrayList<Bus>();
		ecus=new ArrayList<ECU>();
		signals=new ArrayList<Signal>();
		functions=new ArrayList<Function>();
		calls=new ArrayList<FunctionCall>();
		matrixes=new ArrayList<Matrix>();
		flows=new ArrayList<Flow>();
		setChains(new ArrayList<Chain>());
		allocations=new ArrayList<Allocation>();
		fields=new HashMap<String,Integer>();
	}

	/**
	 * cells is reset before the existence check, and initializeItems runs after reading, so a
	 * second call replaces any earlier model instead of adding to it. Read errors are only
	 * printed, and the method still returns true.
	 */
	public boolean openCSV(File csvFile) {
		cells=new ArrayList<String[]>();
		if(!csvFile.exists()) return false;
		basicRead(csvFile);
		initializeItems();
		createItems();
		return true;
	}

	/**
	 * Appends to cells, so cells must already exist, as openCSV ensures.
	 */
	public void basicRead(File csvFile) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(csvFile));
			String line = "";
			while ((line = reader.readLine()) != null) {
				cells.add(line.split(";"));
			}
			reader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void createItems() {
		// Data rows that come before any header row are read as ECUs.
		int mode=MODE_ECU;
		for(String[] sts:cells) {
			// A line made only of separators, such as ";;", splits to an empty array and is
			// skipped.
			if(sts.length==0) continue;
			String newMode=sts[0];
			if(newMode.isEmpty()) {
				dispatchLine(mode, sts);
			} else if(!newMode.startsWith("//")) {
				// a section header line selects the mode and names the columns
				if(newMode.equals("ECUS")) mode=MODE_ECU;
				else if(newMode.equals("BUS")) mode=MODE_BUS;
				else if(newMode.equals("Connections")) mode=MODE_CX;
				else if(newMode.equals("Functions")) mode=MODE_FCT;
				else if(newMode.equals("Function_Mappings")) mode=MODE_FCTA;
				else if(newMode.equals("Flows")) mode=MODE_FX;
				else if(newMode.equals("Signals")) mode=MODE_SIGNALS;
				else if(newMode.equals("Matrices")) mode=MODE_MATRIX;
				else if(newMode.equals("Signal_Mappings")) mode=MODE_SIA;
				else if(newMode.equals("Flow_Mappings")) mode=MODE_FXA;
				else if(newMode.equals("Event_Chains")) mode=MODE_CHAIN;
				// An unrecognised section name still resets the column map but leaves the previous
				// mode in place.
				readFieldNames(sts);
			}
		}
	}

	private void dispatchLine(int mode,String[] sts) {
		switch(mode) {
		case MODE_ECU : readECU(sts);break;
		case MODE_BUS : readBus(sts);break;
		case MODE_CX : readCx(sts);break;
		case MODE_FCT : readFunction(sts);break;
		case MODE_FX : readFlux(sts);break;
		case MODE_FCTA : readFunctionMApping(sts);break;
		case MODE_FXA : readFlowMapping(sts);break;
		case MODE_MATRIX : readMatrix(sts);break;
		case MODE_SIGNALS : readSignal(sts);break;
		case MODE_SIA : readSignalMapping(sts);break;
		case MODE_CHAIN : readChain(sts);break;
		}
	}

	/**
	 * If two headers share a name, the later column wins because put overwrites the earlier entry.
	 */
	private void readFieldNames(String[] sts) {
		fields.clear();
		for(int i=1; i<sts.length;i++) {
			String f=sts[i];
			fields.put(f,i);
		}
	}

	/**
	 * ComPeriod_ms defaults to 5.0 when the cell is missing, empty or unparseable. A repeated ECU
	 * name is ignored, and the first row keeps its period.
	 */
	private void readECU(String[] sts) {
		String n=readFieldNamed(sts,"Name");
		Double comperiod=ms2double(readFieldNamed(sts,"ComPeriod_ms"), 5.0);
		if(getECU(n)!=null) return;
		ECU e=new ECU(n,comperiod);
		ecus.add(e);
	}

	/**
	 * Speed is stored in kilobits: "500Kb" gives 500, "2Mb" gives 2000, and a value without a
	 * suffix must be a plain integer. Unlike ECUs, bus names are not checked for duplicates.
	 */
	private void readBus(String[] sts) {
		String n=readFieldNamed(sts,"Name");
		String speedST=readFieldNamed(sts,"Speed_Kb");
		String techno = readFieldNamed(sts,"Techno");
		double speed = 0;
		if (speedST.endsWith("Kb")) {
			speed = Double.parseDouble(speedST.replaceAll("Kb", ""));
		} else if (speedST.endsWith("Mb")) {
			speed = Double.parseDouble(speedST.replaceAll("Mb", "")) * 1000;
		} else {
			speed = Integer.parseInt(speedST);
		}
		Bus b=new Bus(n,speed,techno);
		buses.add(b);
	}

	/**
	 * Links the bus and ECU in both directions; both names must already have been read, since
	 * neither lookup result is checked for null.
	 */
	private void readCx(String[] sts) {
		String busName=readFieldNamed(sts,"Bus_name");
		String ecuName=readFieldNamed(sts,"ECU_name");
		Bus b=getBus(busName);
		ECU e=getECU(ecuName);
		e.getBuses().add(b);
		b.getEcus().add(e);
	}

	public void readFunction(String[] sts) {
		String n=readFieldNamed(sts,"Name");
		Function e=new Function(n);
		functions.add(e);
	}


	/**
	 * Consumer names are taken from cell 3 onward whatever the headers say. Producer and consumers
	 * are looked up among function calls, so Function_Mappings must come first. An unknown
	 * consumer name adds a null entry.
	 */
	private void readFlux(String[] sts) {
		String n=readFieldNamed(sts,"Name");
		String prodST=readFieldNamed(sts,"Producer_instance_name");
		FunctionCall iprod=getFunctionCall(prodST);
		ArrayList<FunctionCall> icons=new ArrayList<FunctionCall>();
		for(int i=3;i<sts.length;i++) {
			FunctionCall ic=getFunctionCall(sts[i]);
			icons.add(ic);
		}
		Flow f=new Flow(n,iprod,icons);
		flows.add(f);
	}

	/**
	 * Builds one FunctionCall per row and registers it both on its ECU and in calls. The ECU must
	 * exist. WCET defaults to 0.0 and an empty priority gives 0. The trigger is null when the row
	 * has neither a period nor a repeat count.
	 */
	public void readFunctionMApping(String[] sts) {
		String n=readFieldNamed(sts,"Name");
		String functionName=readFieldNamed(sts,"Function_name");
		Function f=getFunction(functionName);
		String ecuName =readFieldNamed(sts,"ECU_name");
		ECU e = getECU(ecuName);
		Trigger trigger=basicReadTrigger(sts);
		Double wcet=ms2double(readFieldNamed(sts,"WCET_ms"),0.0);
		int p=readInt(readFieldNamed(sts,"priority"));
		FunctionCall fc=new FunctionCall(n,e,f,wcet,p,trigger);
		e.addFunction(fc);
		calls.add(fc);
	}

	/**
	 * Creates one Allocation per cell from index 2. The producer's ECU and cycle are captured
	 * once, before the loop, and shared by all entries of the row.
	 */
	private void readFlowMapping(String[] sts) {
		Flow fx=getFlow(readFieldNamed(sts,"Flow_name"));
		FunctionCall f=null;
		if(fx!=null) f=fx.getProducer();
		ECU eFct= f==null?null:f.getEcu();
		Double c=f==null?null:f.getCycle();
		for(int i=2;i<sts.length;i++) {
			// entries look like "[gateway]bus/signal" or "bus/signal"
			String m=sts[i];
			int k=m.indexOf(']');
			String bs;
			ECU eGate;
			if(k>0) {
				// For "[GW1]CAN1/Speed" the gateway is GW1 and the rest is "CAN1/Speed"; a gateway
				// entry carries no producer call.
				String gateway=m.substring(1,k);
				eGate=getECU(gateway);
				bs=m.substring(k+1);
				f=null;
			}else {
				bs=m;
				eGate=null;
			}
			
			// Each entry must contain '/': "CAN1/Speed" gives bus CAN1 and signal Speed.
			int k2=bs.indexOf('/');
			Bus b=getBus(bs.substring(0,k2));
			Signal sig=getSignal(bs.substring(k2+1));
			ECU e;
			// The ECU is picked in order: the gateway, then the producer's ECU, then the signal's
			// own ECU. The cycle is the producer's when known, otherwise the signal's.
			if(eGate!=null) e=eGate;
			else if (eFct!=null) e=eFct;
			else e=sig.getEcu();
			Allocation a=new Allocation(fx,f,e,b,sig,c!=null?c:sig.getCycle());
			allocations.add(a);
		}
	}

	/**
	 * Each row describes one frame. The first row naming a matrix creates it and fixes its bus
	 * from Bus_name; later rows for the same matrix reuse that bus and ignore Bus_name.
	 */
	private void readMatrix(String[] sts) {
		String n=readFieldNamed(sts,"Name");
		Matrix m=getMatrix(n);
		Bus bus=null;
		if(m==null) {
			m=new Matrix(n);
			matrixes.add(m);
			String bn=readFieldNamed(sts,"Bus_name");
			bus=getBus(bn);
			m.setBus(bus);
		} else {
			bus=m.getBus();
		}
		Trigger trigger=basicReadTrigger(sts);
		
		String name=readFieldNamed(sts,"Frame_name");
		// The id is read only when the row has more than three cells, otherwise it is 0. Deadline
		// defaults to 1000.0.
		int id=sts.length>3?readInt(readFieldNamed(sts,"id")):0;
		Double deadline=ms2double(readFieldNamed(sts,"Deadline"),1000.0);
		int dlc=readInt(readFieldNamed(sts,"DLC"));
		String ecuName=readFieldNamed(sts,"ECU");
		ECU ecu=getECU(ecuName);
		boolean excludeFromTimingAnalysis = readBoolean(readFieldNamed(sts,"ExcludeFrameTimingAnalysis"), false);
		Frame frame=new Frame(name,id,deadline,dlc,bus,ecu,trigger);
		frame.setExcludeFromTimingAnalysis(excludeFromTimingAnalysis);
	}

	private void readSignal(String[] sts) {
		String n=readFieldNamed(sts,"Name");
		String sz=readFieldNamed(sts,"Bit_size");
		Trigger trigger=basicReadTrigger(sts);
		// With neither a period nor a repeat count, a signal gets a cyclic trigger with period
		// 10000.0 and zero offset and jitter.
		if(trigger==null) {
			trigger=new CyclicTrigger(10000.0, 0.0, 0.0);
		}
		
		Double deadline=ms2double(readFieldNamed(sts,"deadline"),null);
		String isTrigST=readFieldNamed(sts,"isTrigger");
		// Only the integer 1 marks a trigger signal; an empty cell reads as 0, which is false.
		boolean isTrigg=readInt(isTrigST)==1;
		ECU ecu=getECU(readFieldNamed(sts,"ECU"));
		Signal sig=new Signal(n,Integer.parseInt(sz),deadline,isTrigg,ecu,trigger);
		signals.add(sig);
	}

	/**
	 * The matrix, signal and frame must all exist. The signal and the frame are then linked in
	 * both directions.
	 */
	private void readSignalMapping(String[] sts) {
		Matrix m=getMatrix(readFieldNamed(sts,"Matrix_name"));
		Signal sig=getSignal(readFieldNamed(sts,"Signal_name"));
		Frame fr=m.getFrame(readFieldNamed(sts,"Frame_name"));
		int position=readInt(readFieldNamed(sts,"position"));
		String order=readFieldNamed(sts,"Byte_Order");
		sig.setOrder(order);
		sig.setPosition(position, fr);
		fr.getSignals().add(sig);
		sig.addFrame(fr);
	}

	/**
	 * Items are read from cell 3 onward. Each name is tried first as a function call, then as a
	 * signal, then as a frame ("matrix/frame" allowed), so a name shared by two kinds resolves to
	 * the earlier kind. Names matching nothing are dropped.
	 */
	private void readChain(String[] sts) {
		String n=readFieldNamed(sts,"Name");
		Double d=ms2double(readFieldNamed(sts,"Deadline"),1000.0);
		ArrayList<Triggable> chainItems=new ArrayList<Triggable>();
		for(int i=3;i<sts.length;i++) {
			FunctionCall ic=getFunctionCall(sts[i]);
			if(ic!=null) {
				chainItems.add(ic);
				continue;
			}
			Signal sig=getSignal(sts[i]);
			if(sig!=null) {
				chainItems.add(sig);
				continue;
			}
			Frame f=getFrame(sts[i]);
			if(f!=null) {
				chainItems.add(f);
				continue;
			}
		}
		Chain chain=new Chain(n,chainItems,d);
		getChains().add(chain);
		
	}

	/**
	 * Example: Period "10ms" with Number_of_repeat "3" yields a CompositeTrigger holding
	 * CyclicTrigger(10,0,0) and an EventTrigger with 3 repeats. Only one of them yields that
	 * trigger alone, and neither yields null.
	 */
	protected Trigger basicReadTrigger(String[] sts) {
		ArrayList<Trigger> triggers=new ArrayList<Trigger>();
		
		Double cycle=ms2double(readFieldNamed(sts,"Period"),null);
		Double offset=ms2double(readFieldNamed(sts,"Offset"),0.0);
		Double jitter=ms2double(readFieldNamed(sts,"Jitter"),0.0);
		if(cycle!=null) 
			triggers.add(new CyclicTrigger(cycle, offset, jitter));
		
		Integer n=readInt(readFieldNamed(sts,"Number_of_repeat"));
		Double dt=ms2double(readFieldNamed(sts,"Debounce_time"),null);
		Double minTime=ms2double(readFieldNamed(sts,"Minimal_inter_arrival_time"),null);
		Double maxTime=ms2double(readFieldNamed(sts,"Maximal_inter_arrival_time"),null);
		
		if(n>0)	triggers.add(new EventTrigger(n, dt, minTime, maxTime));
		
		if(triggers.size()==0) return null;
		if(triggers.size()==1) return triggers.get(0);	
		return new CompositeTrigger(triggers);
		
	}

	/**
	 * Each lookup scans its list in insertion order, returns the first name match and returns null
	 * when none matches.
	 */
	protected Function getFunction(String n) {
		for(Function f:functions) {
			if(f.getName().equals(n))
				return f;
		}
		return null;
	}

	protected FunctionCall getFunctionCall(String n) {
		for(FunctionCall fx:calls) {
			if(fx.getName().equals(n))
				return fx;
		}
		return null;
	}

	public ECU getECU(String n) {
		if(n==null) return null;
		for(ECU e:ecus) {
			if(e.getName().equals(n))
				return e;
		}
		return null;
	}

	private Flow getFlow(String n) {
		for(Flow f:flows) {
			if(f.getName().equals(n))
				return f;
		}
		return null;
	}

	public Bus getBus(String n) {
		for(Bus b:buses) {
			if(b.getName().equals(n))
				return b;
		}
		return null;
	}

	private Matrix getMatrix(String n) {
		for(Matrix m:matrixes) {
			if(m.getName().equals(n))
				return m;
		}
		return null;
	}

	public Signal getSignal(String n) {
		for(Signal s:signals) {
			if(s.getName().equals(n))
				return s;
		}
		return null;
	}
	
	/**
	 * "M1/F1" searches only matrix M1, while "F1" searches every matrix in list order and returns
	 * the first frame with that name.
	 */
	protected Frame getFrame(String st) {
		int i=st.indexOf('/');
		String matrixName;
		String frameName;
		if(i<0) {
			matrixName=null;
			frameName=st;
		} else {
			matrixName=st.substring(0, i);
			frameName=st.substring(i+1,st.length());
		}
		for(Matrix m:matrixes) {
			if(matrixName!=null) {
				if(!matrixName.equals(m.getName()))
					continue;
			}
			Frame f=m.getFrame(frameName);
			if(f!=null) return f;
		}
		return null;
	}

	public ArrayList<Bus> getBuses() {
		return buses;
	}

	public ArrayList<ECU> getEcus() {
		return ecus;
	}

	public ArrayList<Matrix> getMatrixes() {
		return matrixes;
	}

	public ArrayList<Signal> getSignals() {
		return signals;
	}

	public ArrayList<Chain> getChains() {
		return chains;
	}

	public void setChains(ArrayList<Chain> chains) {
		this.chains = chains;
	}

	public ArrayList<Function> getFunctions() {
		return functions;
	}

	public ArrayList<Flow> getFlows() {
		return flows;
	}

	public ArrayList<Allocation> getAllocations() {
		return allocations;
	}

	public ArrayList<FunctionCall> getCalls() {
		return calls;
	}
	
	/**
	 * Builds a fresh list on each call, concatenating each bus's frames in bus order.
	 */
	public ArrayList<Frame> getFrames() {
		ArrayList<Frame> frames=new ArrayList<Frame>();
		for(Bus bus:buses) {
			frames.addAll(bus.getFrames());
		}
		return frames;
	}

	
	/**
	 * Null or empty gives 0; any other non-integer text throws NumberFormatException.
	 */
	private int readInt(String st) {
		if(st==null || st.isEmpty()) return 0;
		return Integer.parseInt(st);
	}

	/**
	 * Boolean.parseBoolean accepts "true" in any letter case; every other non-empty text gives
	 * false.
	 */
	private boolean readBoolean(String st, boolean defaultValue) {
		if(st==null)
			return defaultValue;
		if(st.isEmpty())
			return defaultValue;
		return Boolean.parseBoolean(st);
	}
	
	/**
	 * Accepts a decimal comma and an "ms" suffix: "2,5ms" becomes "2.5" and then 2.5. Both "ms"
	 * and unparseable text return the default.
	 */
	private Double ms2double(String st, Double defaultValue) {
		if(st==null) return defaultValue;
		String st0=st.replace(',', '.');
		String st1=st0.replaceAll("ms", "");
		if(st1.isEmpty()) return defaultValue;
		try {
			return Double.parseDouble(st1);
		} catch(NumberFormatException e) {
			return defaultValue;
		}
	}
	
	/**
	 * Converts a bit count to whole bytes, rounding up: 13 bits gives ceil(1.625) = 2, and 0 gives
	 * 0.
	 */
	public static int size2dlc(int sz) {
		return (int)Math.ceil(sz/8.0);
	}
	
	/**
	 * Returns -1 when the current section has no column of that name.
	 */
	public Integer getFieldIndex(String fieldName) {
		Integer f=fields.get(fieldName);
		if(f==null) return -1;
		return f;
	}

	/**
	 * Returns null when the column is absent or the row is too short to reach it, so every caller
	 * must accept null.
	 */
	public String readFieldNamed(String[] sts,String fieldName) {
		int i=getFieldIndex(fieldName);
		if(i<0) return null;
		if(sts.length<=i) return null;
		return sts[i];
	}
	
	protected static String CYCLIC_PATTERN="CyclicPattern";
	protected static String TRIGGERED_PATTERN="TriggeredPattern";
	protected static String COMPOSITE_PATTERN="CompositePatttern";

	


	/**
	 * Each data row starts with ';', the same empty-first-cell form that createItems reads as
	 * data, and sections are separated by blank lines. Frames lacking an ECU or a bus are skipped.
	 * A frame with a trigger lets the trigger print the rest of its line.
	 */
	public void printCSVForAPerfOn(PrintWriter ws) {
		ws.println("SDBus;Name;Speed");
		for(Bus b:getBuses()) {
			ws.println(";"+b.getName()+";"+b.getSpeed());
		}
		ws.printf("\nEcus;Name;ComPeriod_ms\n");
		for(ECU e:getEcus()) {
			ws.println(";"+e.getName()+";"+e.getComPeriod());
		}
		ws.printf("\nFrames;Name;Id;Source Ecu;SDBus;Dlc;FramePattern\n");
		for (Frame f: getFrames()){
			if (f.getEcu() == null || f.getBus() == null)
				continue;
			ws.print(";"+f.getName()+";"+f.getFrameId()+";"+f.getEcu().getName()+";"+f.getBus().getName()+";"+f.getDlc());
			if (f.getTrigger()!=null) f.getTrigger().printPattern(ws);
			else ws.println();
		}
		ws.printf("\nFunctions;Name;\n");
		for (Function f: getFunctions()){
			ws.print(";"+f.getName()+"\n");
		}
		ws.print("\n");
		ws.printf("Function_Mappings;Name;Function_name;ECU_name;Period;Offset;WCET_ms;priority\n");
		// Writes from the calls field directly, so each call needs a non-null function and ECU.
		for (FunctionCall fc: calls){
			ws.print(";"+fc.getName()+";"+fc.getFunction().getName()
					+";"+fc.getEcu().getName()
					+";"+fc.getCycle()
					+";"+fc.getOffset()
					+";"+fc.getWcet()
					+";"+fc.getPriority()
					+"\n");
		}
		ws.printf("\nChains;Name;deadLine\n");
		for( Chain ch:getChains() ){
			ArrayList<Triggable> items=ch.getItems();
			ws.print(";"+ch.getName()+";"+ch.getDeadline());
			for( Triggable triggable : items){
				ws.print(";"+triggable.getName());
			}
			ws.print("\n");
		}
		ws.print("\n");
	}
}
