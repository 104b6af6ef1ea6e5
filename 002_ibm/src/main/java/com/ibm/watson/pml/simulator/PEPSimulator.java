package com.ibm.watson.pml.simulator;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.common.attrs.StringAttribute;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pdp.IEvaluationResultsCombiner;
import com.ibm.watson.pml.pdp.IPEPRegistration;
import com.ibm.watson.pml.pdp.IPolicyDecisionPoint;
import com.ibm.watson.pml.pdp.IPolicyEvaluator;
import com.ibm.watson.pml.pdp.PolicyDecisionPoint;
import com.ibm.watson.pml.pdp.PolicyEvaluationException;
import com.ibm.watson.pml.pep.IPEPDescriptor;
import com.ibm.watson.pml.pep.PEPDescriptor;
import com.ibm.watson.pml.policy.IInstanceDescriptor;
import com.ibm.watson.pml.policy.InstanceDescriptor;
import com.ibm.watson.pml.policy.PolicyTypeEnum;
import com.ibm.watson.pml.repository.PolicyRepositoryUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

/**
 * <code>PEPSimulator</code> runs in its own thread to simulate the effect of 
 * multiple PEPs (Policy Enforcement Points) used in conjunction with the
 * IBM Policy Management Language.
 */


public class PEPSimulator implements Runnable
{
	/**
	 * Argument separator in PEPSimulator script.  Separates the instance
	 * provider class name from the string arguments passed to its constructor.
	 */


	private static final String CTOR_ARG_SEPARATOR = "@";

	/*
	 * The instance of PolicyDecisionPoint this PEP interacts with
	 */

	protected IPolicyEvaluator policyEvaluator = null;

	/**
	 * A list of all of the run-time information for PEPs 
	 */

	protected List<PEPInfo> pepInfo = new ArrayList<PEPInfo>();

	/**
	 *  Indicates whether the evaluation apparatus is started or not
	 */

	protected volatile boolean started = false;

	/**
	 * The currently-running thread, if any.
	 */


	protected volatile Thread  thread = null;
	
	/**
	 * Anonymous logger with parent handlers turned off, so output goes only to the handlers added
	 * here.
	 */
	protected Logger logger = Logger.getAnonymousLogger();

	protected Handler handler;


	/**
	 * Construct simulator giving it a policy evaluator.  Use the default
	 * handler to send logging messages to <code>System.out</code>
	 */
	public PEPSimulator(IPolicyEvaluator pe)
	{
		policyEvaluator = pe;
		
		logger.setUseParentHandlers(false);
	
		// Assigned before any record is formatted, because MyFormatter.format flushes this
		// handler.
		handler = new MyHandler(System.out);
		
		handler.setFormatter(new MyFormatter());
		logger.addHandler(handler);	
		
		logger.setLevel(Level.ALL);
		}

	/**
	 * Construct simulator giving it a policy evaluator and a handler
	 * for logging messages.
	 */
	public PEPSimulator(IPolicyEvaluator pdp, Handler his_handler)
	{
		policyEvaluator = pdp;
		
		logger.setUseParentHandlers(false);
		logger.addHandler(new StreamHandler(System.out, new MyFormatter()));
	
		// The given handler must not be null; its formatter is replaced with MyFormatter.
		handler = his_handler;
		
		handler.setFormatter(new MyFormatter());
			logger.addHandler(handler);
		
		logger.setLevel(Level.ALL);
	}

	/**
	 * Requirements describing how a specific PEP gets run are: an
	 * <code>IPEPRegistration</code> evaluator, a PEP descriptor, an
	 * InstanceSimulator, and an <code>IERCProvider</code>. 
	 */

	private class PEPInfo {
		IERCProvider      runner = null;
		IInstanceSimulator   instanceSimulator = null;
		IPEPRegistration evaluator = null;
		IPEPDescriptor descriptor = null;
		
		/**
		 * Set the Runner and InstanceProvider so that this object will properly
		 * run the PEP 
		 */

		PEPInfo(IERCProvider r, IInstanceSimulator sim, IPEPDescriptor d)
		{
			runner = r;
			instanceSimulator = sim;
			descriptor = d;
		}
	}
	
	/**
	 * Formats as LEVEL:date: message using only the date part of the timestamp, and flushes the
	 * outer handler on every record.
	 */
	private class MyFormatter extends Formatter
	{

		public String format(LogRecord record)
		{
			Date d = new Date(record.getMillis());
			DateFormat df = DateFormat.getDateInstance();
			String s = record.getLevel().getName() + ":" +
					df.format(d) + ": " + record.getMessage();
			handler.flush();
			return s;
		}
		
		
		public String formatMessage(LogRecord record)
		{
			return format(record);
		}
	}
	
	/**
	 * Writes each formatted record as a line and flushes at once; close leaves the stream open.
	 */
	private class MyHandler extends Handler
	{
		PrintStream stream;
		
		public MyHandler(PrintStream s)
		{
			stream = s;
		}
		
		public MyHandler(OutputStream s)
		{
			stream = new PrintStream(s);
		}
		
		public void close()
		{
			return;
		}
		
		public void flush()
		{
			stream.flush();
		}
		
		public void publish(LogRecord record)
		{
			Formatter f = getFormatter();
			// Records are dropped while no formatter is set.
			if (f == null)
				return;
			stream.println(f.format(record));
			stream.flush();
			
		}
	}
	
	
	/**
	 * Add a new <code>IERCProvider</code> to the collection known by this
	 * <code>PEPSimulator</code>.  Ignored if simulation is already running.
	 * @param ercCombiner the new <code>IERCProvider</code>
	 */
	
	
	private void addRunner(IERCProvider ercCombiner, IInstanceSimulator sim, ParsedLine pl)
	{

		// PEPs can only be added before start; later lines are ignored.
		if ( started )
			return;

		// Calls makeInstances(-1) once to learn the aliases and value classes that the PEP
		// descriptor declares.
		List<IInstanceDescriptor> idList = getInstanceDescriptors(sim);
		IPEPDescriptor pepDesc = new PEPDescriptor(pl.pepName, pl.type, pl.envName, null, pl.attrs, idList);



		PEPInfo info = new PEPInfo(ercCombiner, sim, pepDesc);

		pepInfo.add(info);
	}

	/**
	 * Return a list of instance descriptors describing all the instances that would be built
	 * if this <code>IInstanceSimulator</code> were instantiated.
	 */

	private List<IInstanceDescriptor> getInstanceDescriptors(IInstanceSimulator sim)
	{
		// Mode -1 obliges the simulator to return a non-null map; a null here throws
		// NullPointerException.
		Map instances = sim.makeInstances(-1);
		List<IInstanceDescriptor> idList = new ArrayList<IInstanceDescriptor>(instances.size());
		Iterator keys = instances.keySet().iterator();
		while ( keys.hasNext() )
		{
			Object alias = keys.next();
			Object instance = instances.get(alias);
			if ( alias != null  &&  alias instanceof String )
			{	
				// A null value under a String alias throws NullPointerException.
				idList.add(new InstanceDescriptor((String)alias, instance.getClass()));
			}
		}
		return idList;
	}
	
	/**
	 * Load the PEP-Policy mapping from a file specified by the file's filesystem path
	 */

	public void loadPEPInfo(File f) throws IOException, ClassNotFoundException
	{
		// The stream opened here is closed when loading ends.
		FileInputStream fis = new FileInputStream(f);
		try {
			loadPEPInfo(fis);
		} finally {
			fis.close();
		}
	}

	/**
	 * Load a PEP-Policy mapping from an <code>InputStream</code>
	 */

	public void loadPEPInfo(InputStream is) throws IOException, ClassNotFoundException
	{
		loadPEPInfo(new InputStreamReader(is));
	}

	/**
	 * A small structure to hold the information we get from a line in the PEP properties file
	 */

	private class ParsedLine {
		public PolicyTypeEnum type = PolicyTypeEnum.UNSPECIFIED;
		
		String ercClass;
		String instanceProviderClass;
		String pepName;
		String envName;
		AttributeList attrs;
		public String[] instanceProviderArgs; 
	}

	/**
	 * Load a PEP-Policy mapping from a <code>Reader</code>
	 */

	public void loadPEPInfo(Reader reader)
	throws IOException, ClassNotFoundException
	{
		// Config lines are trimmed; lines starting with // or # are comments, and lines that
		// cannot be parsed are reported and skipped.
		BufferedReader br = new BufferedReader(reader);

		String line;
		while ( (line = br.readLine()) != null )
		{
			line = line.trim();
			if ( line.startsWith("//") || line.startsWith("#") )
				continue;

			ParsedLine pl = parseLine(line);
			if ( pl == null )
			{
				System.err.println("Could not parse line '" + line + "' skipping.");
				continue;
			}

			// The ERC provider is always built with its no-argument constructor; only the instance
			// simulator gets the @ arguments.
			IERCProvider ercProvider = (IERCProvider)getInstance(pl.ercClass, IERCProvider.class, null);
			IInstanceSimulator instanceSimulator = (IInstanceSimulator)getInstance(pl.instanceProviderClass, IInstanceSimulator.class, pl.instanceProviderArgs);
			
			// If either class cannot be built or has the wrong type, the line is dropped without
			// registering a PEP.
			if ( ercProvider != null && instanceSimulator != null)
				addRunner(ercProvider, instanceSimulator, pl);
		}
	}


	/**
	 * Create and return an instance of the specified class if it can instantiate and if it has the appropriate supertype.
	 */

	private Object getInstance(String classname, Class expectedClass, String[] args)
	throws  ClassNotFoundException
	{
		// An unknown class name throws ClassNotFoundException out of loadPEPInfo and stops loading
		// the rest of the file.
		Class clazz = Class.forName(classname);
			try{
				Object o = null;
				// null args selects the no-argument constructor; 1 to 5 args select a constructor
				// taking that many Strings.
				if (args == null)
					o = clazz.newInstance();
				
		else if (args.length == 1)
		{
			Constructor cons = clazz.getConstructor( new Class[]{String.class});
			o = cons.newInstance(new Object[]{args[0]});
		}
		else if (args.length == 2)
		{
			Constructor cons = clazz.getConstructor( new Class[]{String.class, String.class});
			o = cons.newInstance(new Object[]{args[0], args[1]});
		}
		else if (args.length == 3)
		{
			Constructor cons = clazz.getConstructor( new Class[]{String.class, String.class,
																 String.class});
			o = cons.newInstance(new Object[]{args[0], args[1], args[2]});
		}
		else if (args.length == 4)
		{
			Constructor cons = clazz.getConstructor( new Class[]{String.class, String.class,
																 String.class, String.class});
			o = cons.newInstance(new Object[]{args[0], args[1], args[2],
							  				  args[3]});
		}
		else if (args.length == 5)
		{
			Constructor cons = clazz.getConstructor( new Class[]{String.class, String.class,
																 String.class, String.class, String.class});
			o = cons.newInstance(new Object[]{args[0], args[1], args[2],
							  				  args[3], args[4]});
		}
		
				// Reached with a null object when more than five arguments are given.
				if ( o == null)
				{
					System.err.println("Class " + clazz.getName() + "did not have an anticipated constructor. Skipping.");
					return null;
				}
				if ( !expectedClass.isInstance(o) )
				{
					System.err.println("Class " + clazz.getName() + " is not an " +
									   expectedClass.getName() + ". Skipping.");
					return null;
				}
				return o;
			}
			catch ( IllegalAccessException e)
			{
				System.err.println("Creation of instance of " + clazz.getName() +
								   " got access exception.  Is the zero-args constructor public?. Skipping.");
				return null;
			}
			catch ( InstantiationException e)
			{
				System.err.println("Could not cretae instance of " + clazz.getName() +
								   ".  Is there a zero-args constructor?. Skipping.");
				return null;
			} catch (SecurityException e) {
				e.printStackTrace();
				return null;
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				return null;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return null;
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				return null;
			}
	
	}


	/**
	 * Separate a line from the config file into its logical components.  Returns
	 * <code>null</code> if a complete line is not found.
	 */

	private ParsedLine parseLine(String line)
	{
		// Line format: simulator[@arg...], ercClass, pepName, [type,] envName[, name=value...],
		// split on commas.
		StringTokenizer strtok = new StringTokenizer(line, ",");
		String tok1 = strtok.hasMoreTokens() ? strtok.nextToken().trim() : null;
		if ( tok1 == null )
			return null;
		
		StringTokenizer argtok = new StringTokenizer(tok1, CTOR_ARG_SEPARATOR);
		// For "Sim@a@b" this counts 3 tokens, so the class is Sim and args is {"a","b"}; the args
		// are not trimmed.
		int nargs = argtok.countTokens();
		tok1 = argtok.nextToken().trim();
		String[] args = null;
		
		if (nargs > 1)
		{
			args = new String[nargs-1];
			int i = 0;
			while (argtok.hasMoreTokens())
			{
				args[i] = argtok.nextToken();
				i++;
			}
		}

        String tok2 = strtok.hasMoreTokens() ? strtok.nextToken().trim() : null;
		if ( tok2 == null )
			return null;

        String tok3 = strtok.hasMoreTokens() ? strtok.nextToken().trim() : null;
		if ( tok3 == null )
			return null;

		String tok4 = strtok.hasMoreTokens() ? strtok.nextToken().trim() : null;
		if ( tok4 == null )
			return null;

		// With only four fields the fourth is taken as the environment name and the type is left
		// empty.
		String tok5 = strtok.hasMoreTokens() ? strtok.nextToken().trim() : null;
		if ( tok5 == null )
			{
			if ( tok4 == null )
				return null;
			tok5 = tok4;
			tok4 = "";
			}

		ParsedLine pl = new ParsedLine();
		pl.instanceProviderClass = tok1;
		pl.ercClass = tok2;
		pl.pepName = tok3;
		// A non-empty type must match a PolicyTypeEnum constant exactly after trimming, or valueOf
		// throws IllegalArgumentException.
		try {
			pl.type = tok4.length() == 0 ? null : PolicyTypeEnum.valueOf(tok4);
		} catch (IllegalArgumentException e) {
			return null;
		}
		
		if (pl.type == null)
			pl.type = PolicyTypeEnum.UNSPECIFIED;
		
		pl.envName = tok5;
		
		pl.instanceProviderArgs = args;
		
		try {
		while ( strtok.hasMoreTokens() )
		{
			String attr = strtok.nextToken();
			if ( pl.attrs == null )
				pl.attrs = new AttributeList();
			// An attribute with no '=' gives an index of -1, and the line is then rejected.
			int equals = attr.indexOf('=');
			if ( equals < 0 )
				return null;
			String attrName = attr.substring(0, equals);
			// For "color=red" the name is "color" and the value is "red"; names and values are not
			// trimmed.
			String attrValue = attr.substring(equals + 1, attr.length());
			StringAttribute sa = new StringAttribute(attrName, attrValue);

			pl.attrs.add(sa);
		}
		}
		catch (NoSuchElementException e)
		{
			
		}
		return pl;
	}

	private long sleepTime;

	/**
	 * Start the PEP 
	 */

	public void start(int sleepTime)
	{
		// A second start while running is ignored.
		if ( started )
			return;

		started = true;
		this.sleepTime = sleepTime;
		thread = new Thread(this);
		thread.start();
	}

	
	
	
	/**
	 * Stop the PEP
	 */
	public void stop()
	{
		// Only clears the flags; the loop in run finishes its current sleep and iteration, then
		// deregisters.
		started = false;
		thread = null;
	}

	public boolean isRunning()
	{
		return started;
	}

	/**
	 * Run this PEP on its own thread by continually evaluation new instances.
	 */

	public void run()
	{
	
		// With no PEPs loaded, run returns without registering anything.
		if ( pepInfo.size() == 0 )
		{
			logger.info("No PEPs provided to run.");
			return;
		}

		try {
			registerPEP();

		
			int i;
			// Stops when an iteration gives no PEP any instances, or when stop has been called.
			for ( i = 0; runPEP(i)  &&  started && thread != null; i++ )
			{
				try {
					// An interrupted sleep is ignored and the loop goes on.
					Thread.sleep(sleepTime);
				}
				catch (InterruptedException e)
				{

				}
			}
	

			// Skipped if registration or deregistration throws PMLException, so PEPs registered
			// before the failure stay registered.
			deregisterPEP();
		}
		catch (PMLException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * De-register all PEPs.
	 */

	private void deregisterPEP() throws PMLException
	{

		Iterator<PEPInfo> infoIter = pepInfo.iterator();
		while ( infoIter.hasNext() )
		{
			PEPInfo info = infoIter.next();
			IPEPRegistration eval = info.evaluator;
			logger.info("Stopping " + info.descriptor.getName());
			policyEvaluator.deregister(eval);
			info.evaluator = null;
		}
	}

	
	/**
	 * Run one evaluation iteration on every PEP.  Returns whether any PEP
	 * was given instances to evaluate.
	 */

	private boolean runPEP(int iteration)
	{
		
		// Becomes true if any simulator returned a map, even if its evaluation threw.
		boolean ran1 = false;
		Iterator<PEPInfo> iter = pepInfo.iterator();
		while ( iter.hasNext() )
		{
			PEPInfo info = iter.next();
			IInstanceSimulator provider = info.instanceSimulator;
			Map instances = provider.makeInstances(iteration);

			if ( instances != null )
			{
				ran1 = true;
				IPEPRegistration eval = info.evaluator;

				logger.info("Beginning evaluation on PEP " + info.descriptor.getName());
				provider.logInstances(logger, instances);

				boolean r = false;
				try {
					// If evaluation throws, the result stays false and is still logged.
					r = eval.evaluate(instances);
				}
				catch (PolicyEvaluationException e)
				{
					logger.warning("Policy evaluation exception. Reason code " + e.getReason());
					e.printStackTrace();
				}

				// Logged again after evaluation so that changes made by obligations show up.
				provider.logInstances(logger, instances);
				if ( info.runner.getCombiner() != null )
				{
					logger.info("Completed evaluation on PEP '" + info.descriptor.getName() +
										   "'.  Result is " + r + "\n");
				}

				else
					logger.info("Completed evaluation on PEP '" + info.descriptor.getName() +
										   "'. Result is ignored \n");
				
			}
		}
		return ran1;
	}


	/**
	 * Register all PEPs
	 */

	private void registerPEP()
	throws PMLException
	{

		Iterator<PEPInfo> infoIter = pepInfo.iterator();
		while ( infoIter.hasNext() )
		{
			PEPInfo info = infoIter.next();
			IPEPDescriptor desc = info.descriptor;
			String pepName = desc.getName();
			IERCProvider pep = info.runner;

			logger.info("Starting " + pepName);
			IPEPRegistration eval;
			// A null combiner means obligation registration, otherwise authorization with that
			// combiner.
			IEvaluationResultsCombiner combiner = pep.getCombiner();
			if ( combiner == null )
				{
				logger.info("Registering PEP " + pepName + " as obligation PEP");
				eval = policyEvaluator.registerPEP(desc);
				}
			else
				{
				logger.info("Registering PEP " + pepName + " as authorization PEP");
				eval = policyEvaluator.registerPEP(desc, combiner);
				}
			info.evaluator = eval;
		}
	}
	
	public static void main(String[] args)
	throws IOException, ClassNotFoundException, PMLException
	{

		String usage = "Usage: java "+PEPSimulator.class.getName()+" <pep simulator file> <policy file> [ <sleep time> [<iterations>]]";
		if ( args.length < 2 )
			{
			System.err.println(usage);
			return;
			}

		String peps = args[0];
		String policies = args[1];

		// A third argument selects the threaded run; otherwise run executes once on the calling
		// thread.
		boolean async = (args.length >= 3 && args[2] != null );

		IPolicyDecisionPoint pdp = new PolicyDecisionPoint();
		
		PolicyRepositoryUtility.importPolicies(policies, pdp);

		PEPSimulator sim = new PEPSimulator(pdp);
		sim.loadPEPInfo(new File(peps));

		if ( async )
		{
			int interval = Integer.parseInt(args[2]);
			// The interval doubles as the sleep between iterations, in milliseconds.
			if ( interval <= 0 )
			{
				System.out.println("Positive value required for interval");
				return;
			}

			// Iterations default to 5; the main thread sleeps about cycles times interval plus 10
			// ms before stopping.
			int cycles = (args.length >= 4 && args[2] != null) ? Integer.parseInt(args[3]) : 5;
			sim.start(interval );
			try {
				// With the defaults and an interval of 100 this sleeps 510 ms.
				Thread.sleep( cycles*interval + 10);
			}
			catch (InterruptedException e)
			{
			}
			sim.stop();
		}
		else
		{
			sim.run();
		}
	}

}
