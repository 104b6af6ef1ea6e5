package com.ibm.watson.pml.pdp;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pdp.internal.PDP;
import com.ibm.watson.pml.repository.IPEPRepository;
import com.ibm.watson.pml.repository.IPolicyRepository;
import com.ibm.watson.pml.repository.PolicyRepositoryUtility;
import com.ibm.watson.pml.repository.failover.FailOverPEPRepository;
import com.ibm.watson.pml.repository.failover.FailOverPolicyRepository;
import com.ibm.watson.pml.repository.gaiandb.GaianPEPRepository;
import com.ibm.watson.pml.repository.gaiandb.GaianPolicyRepository;
import com.ibm.watson.pml.repository.irepository.PEPRepository;
import com.ibm.watson.pml.repository.irepository.PolicyRepository;
import com.ibm.watson.pml.repository.jdbc.JDBCPEPRepository;
import com.ibm.watson.pml.repository.jdbc.JDBCPolicyRepository;
import com.ibm.watson.pml.util.LibraryInitializer;
import com.ibm.watson.pml.util.PMLProperties;

import java.io.File;
import java.io.IOException;

/** 
 * Singleton implementation of the PDP
 */
public class SingletonDecisionPoint extends PolicyDecisionPoint
	implements IPolicyDecisionPoint
{
	public static final String REPOSITORY_CONFIG_VARNAME = "singleton.pdp.repository";

	// a file of policies to load at startup of the PDP
	public static final String POLICY_PRELOAD_FILE_VARNAME = "singleton.pdp.policy.preload-file";
	
	// a value of true will clear all polices from the repository at startup of the PDP
	public static final String CLEAR_POLICY_REPOSITORY_VARNAME = "singleton.pdp.policy.clear";
	
	static
	{
		LibraryInitializer.Initialize();
	}

	// the single PDP instance and its repositories
	protected static SingletonDecisionPoint globalPDP = null;
	protected static IPEPRepository pepRepository = null;
	protected static Class policyRepositoryClass = null;
		
	/**
	 * Return the Class of the policy repository being used.
	 * <p>This class was selected based on environment variables / system properties defined</p>
	 */
	public static Class<IPolicyRepository> getPolicyRepositoryClass()
	{
		return policyRepositoryClass;
	}

	/**
	 * Select JDBC repositories; only takes effect if the single instance
	 * of the PDP has not been created yet
	 */
	@Deprecated
	public static void useJDBCRepositories()
	{
		System.getProperties().put(REPOSITORY_CONFIG_VARNAME, "jdbc");
	}

	/**
	 * Select in-memory repositories; only takes effect if the single instance
	 * of the PDP has not been created yet
	 */
	@Deprecated
	public static void useMemoryRepositories()
	{
		System.getProperties().put(REPOSITORY_CONFIG_VARNAME, "memory");
	}
	
	/**
	 * Use this method to complete the registration of the PEPs that have been
	 * made with the PDP
	 * 
	 * @return reference to repository object used
	 */
	public static IPEPRepository getPDPPEPRepository() throws PMLException
	{
		instance();
		return pepRepository;
	}
	
	/**
	 * Use repository singleton object to create singleton PDP
	 */
	public static synchronized IPolicyDecisionPoint instance() throws PMLException
	{
		// this is the only object we need to
		// worry about sync'ing...
		
		if (globalPDP == null)
		{
			String varval = getVarValue(REPOSITORY_CONFIG_VARNAME);
			
			// The storage type is chosen by prefix, and the branches below are checked in order,
			// so jdbc wins over everything else. failover may appear anywhere in the value.
			boolean useJDBC = varval != null && varval.startsWith("jdbc");
			boolean useGDB = varval != null && varval.startsWith("gaiandb");
			boolean useMemory = varval != null && varval.startsWith("memory");
			boolean useFile = varval != null && varval.startsWith("file");
			boolean useGrid = varval != null && varval.startsWith("grid");

			boolean useFailOver = varval != null && varval.contains("failover");
			
			IPolicyRepository policyRep = null;
			IPEPRepository pepRep = null;
			
			if (useJDBC)
			{
				System.out.println("Initializing Policy Decision Point using JDBC repositories");
				policyRep = new JDBCPolicyRepository();
				pepRep = new JDBCPEPRepository();
			}
			else if (useFile)
			{
				System.out.println("Initializing Policy Decision Point using File repositories");
				// A value like "file{myrep,/tmp/x}" gives id myrep and path /tmp/x. With no braces
				// the id defaults to pdp-rep.
				String[] tmp = getFileInfo(varval);
				
				String path = null;
				String id = "pdp-rep";
				
				if (tmp != null)
				{
					id = tmp[0];
					// With more than two comma-separated parts, only the first is used as the id
					// and no path is set.
					if (tmp.length == 2) {
						path = tmp[1];
					}
				}
					
				if (path == null) {
					// assume its a fileName
					policyRep = new PolicyRepository(id + "-policy");
					pepRep = new PEPRepository(id + "-pep");
				}
				else {
					// assume its a file path
					File p = new File(path);
					policyRep = new PolicyRepository(p, id + "-policy");
					pepRep = new PEPRepository(p, id + "-pep");
				}
				
			}
			else if (useGDB)
			{
				System.out.println("Initializing Policy Decision Point using GaianDB repositories");
				policyRep = new GaianPolicyRepository();
				pepRep = new GaianPEPRepository();
			}
			else if (useGrid)
			{	
				String polrepClass = "com.ibm.watson.pml.repository.objectgrid.client.GridClientPolicyRepository";
				String peprepClass = "com.ibm.watson.pml.repository.objectgrid.client.GridClientPEPRepository";                                    
				PDP.logger.info("Initializing Policy Decision Point using repositories " + polrepClass + " and " + peprepClass);
				try
				{
					policyRep = (IPolicyRepository) loadInstance(polrepClass);
					pepRep = (IPEPRepository) loadInstance(peprepClass);
				}
				catch (Exception e)
				{
					if (e instanceof PMLException) {
						throw (PMLException) e;
					}
					throw new PMLException("Creating repository instance", e);
				}				
			}
			else if (useMemory || varval == null)
			{
				System.out.println("Initializing Policy Decision Point using in-memory repositories");
				policyRep = new PolicyRepository();
				pepRep = new PEPRepository();
			}
			else if (varval != null)
			{	
				if (useFailOver) {
					PDP.logger.warning("failover not supported when specifying classes in ", REPOSITORY_CONFIG_VARNAME, ", ignoring.");
					useFailOver = false;
				}
				
				// Any other value is taken as "policyRepoClass,pepRepoClass", each loaded by name
				// and built with a no-argument constructor.
				String[] classes = varval.split(",");
				if (classes.length != 2) {
					throw new PMLException(REPOSITORY_CONFIG_VARNAME + " must specify two classes");
				}
				
				PDP.logger.info("Initializing Policy Decision Point using repositories " + classes[0] + " and " + classes[1]);
				try
				{
					policyRep = (IPolicyRepository) loadInstance(classes[0]);
					pepRep = (IPEPRepository) loadInstance(classes[1]);
				}
				catch (Exception e)
				{
					if (e instanceof PMLException) {
						throw (PMLException) e;
					}
					throw new PMLException("Creating repository instance", e);
				}
			}
			
			if (useFailOver) 
			{
				// The wrapper is applied after the backing repositories are chosen, so it wraps
				// whichever type was selected.
				policyRep = new FailOverPolicyRepository(policyRep, "policy-failover");
				pepRep = new FailOverPEPRepository(pepRep, "pep-failover");
			} 
			
			if (policyRep != null) {
				policyRepositoryClass = policyRep.getClass();
			}
			
			// globalPDP is set only after clear and preload succeed, so if those throw, a
			// later call tries initialization again.
			SingletonDecisionPoint pdp = new SingletonDecisionPoint(policyRep, pepRep);
			
			// Clearing runs before preloading, so with both options set the repository ends up
			// holding only the preloaded policies.
			handlePreClear(policyRep);
			handlePreLoad(policyRep);
			
			globalPDP = pdp;
			pepRepository = pepRep;
		}
		return globalPDP;
	}
	
	private static String[] getFileInfo(String propValue)
	{
		// Braces are located but not checked for order. A "}" before the "{" makes substring
		// throw.
		int start = propValue.indexOf("{");
		if (start < 0) {
			return null;
		}
		int end = propValue.indexOf("}");
		if (end < 0) {
			return null;
		}
		
		String parms = propValue.substring(start + 1, end);
		return parms.split(",");
	}

	/**
	 * Load any policies in the comma-separated files specified by "singleton.pdp.policy.preload-file"
	 * 
	 * @param policyRep
	 * @throws PMLException
	 */
	private static void handlePreLoad(IPolicyRepository policyRep) throws PMLException
	{
		String policyFiles = getVarValue(POLICY_PRELOAD_FILE_VARNAME);
		if (policyFiles != null)
		{
			String[] files = policyFiles.split(",");
			for (int i = 0; i < files.length; i++)
			{
				String file = files[i].trim();
				
				PDP.logger.info("Loading policies into SingletonDecisionPoint from " + file);
				try
				{
					PolicyRepositoryUtility.importPolicies(file, policyRep);
				}
				catch (IOException e)
				{
					String cwd = System.getProperty("user.dir");
					throw new PMLException("Reading policies in " + file + " while in directory " + cwd, e);
				}
			}
			PDP.logger.info("Loading complete. Policy repository now has "
					+ policyRep.itemCount() + " policies.");
		}
	}
	
	/**
	 * Wipe all policies from the repository if "singleton.pdp.policy.clear" is true
	 */
	private static void handlePreClear(IPolicyRepository policyRep) throws PMLException
	{
		String preClearRepository = getVarValue(CLEAR_POLICY_REPOSITORY_VARNAME);
		if (preClearRepository != null)
		{
			// Boolean.valueOf accepts only "true", ignoring case. Any other text leaves the
			// repository as it is.
			boolean b = Boolean.valueOf(preClearRepository);
			if (b)
			{
				PDP.logger.info("Clearing all policies from SingletonDecisionPoint");
				policyRep.connect();
				policyRep.clear();
			}
		}
	}

	/**
	 * Look for the value in order of:
	 *  - environment variables
	 *  - system properties
	 *  - PMLProperties
	 */
	private static String getVarValue(String varName)
	{
		// Environment variables take precedence over system properties, so the deprecated
		// use*Repositories setters are overridden when the variable is set in the environment.
		String varval = System.getenv().get(varName);
		if (varval == null)
			varval = System.getProperties().getProperty(varName);
		if (varval == null)
			varval = PMLProperties.instance().getProperty(varName);
		return varval;
	}
	
	private static Object loadInstance(String clazz)
	throws ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		clazz = clazz.trim();
		Class c = Class.forName(clazz);
		return c.newInstance();
	}

	/**
	 * Singleton
	 */
	protected SingletonDecisionPoint(IPolicyRepository policies, IPEPRepository peps)
	{
		super(policies, peps);
	}
}
