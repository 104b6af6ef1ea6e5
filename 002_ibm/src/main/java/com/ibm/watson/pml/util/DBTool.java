/*
 * Lists, clears, imports and exports the policies and attributes of a repository from the command
 * line, exchanging them with JSON files or standard input and output. doMain copies the JDBC
 * options into static fields and dispatches to one command handler, and every handler obtains its
 * repositories through factories that read those fields. On export, each policy is copied into an
 * in-memory repository with two boolean attributes recording its activation and deployment status.
 * On import, the JSON is read into an in-memory repository first, then deAnnotatePolicies strips
 * those attributes and restores the status in the target.
 */
package com.ibm.watson.pml.util;

import com.ibm.arena.common.attrs.Attribute;
import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.common.attrs.BooleanAttribute;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pdp.SingletonDecisionPoint;
import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.policy.IPolicySet;
import com.ibm.watson.pml.policy.JSONPolicyReader;
import com.ibm.watson.pml.policy.JSONPolicyWriter;
import com.ibm.watson.pml.policy.template.IAttribute;
import com.ibm.watson.pml.policy.template.JSONAttributeReader;
import com.ibm.watson.pml.policy.template.JSONAttributeWriter;
import com.ibm.watson.pml.policy.template.repository.AttributeRepository;
import com.ibm.watson.pml.policy.template.repository.AttributeRepositoryUtility;
import com.ibm.watson.pml.policy.template.repository.IAttributeRepository;
import com.ibm.watson.pml.policy.template.repository.JDBCAttributeRepository;
import com.ibm.watson.pml.repository.IPEPRepository;
import com.ibm.watson.pml.repository.IPMLRepository;
import com.ibm.watson.pml.repository.IPolicyRepository;
import com.ibm.watson.pml.repository.IRepositoryEntryID;
import com.ibm.watson.pml.repository.PolicyRepositoryUtility;
import com.ibm.watson.pml.repository.irepository.PolicyRepository;
import com.ibm.watson.pml.repository.jdbc.JDBCPolicyRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is a command-line utility for importing, exporting, listing and clearing the policies and attributes
 * of a repository. It can be used for backing up a repository, or transferring policies from one repository
 * to another.
 * 
 */
public class DBTool
{
	/**
	 * These four fields are shared by every repository factory below, so doMain or the public
	 * factories set them before any getXxxRepository call; when all four are null, the singleton configuration is
	 * used instead of JDBC.
	 */
	static String jdbcDrivers;
	static String url;
	static String uname;
	static String pwd;

	static {
		// Runs before any static member is used; Initialize keeps its own flag, so repeated class
		// loads in one loader do the work once.
		LibraryInitializer.Initialize();
	}

	private static final String USAGE_STRING = "Usage: java " + DBTool.class.getName() + " [(-import|-export) (policy|attribute) [< file>]  ]" + 
	"\n \t[ (-list|-clear) [policy|attribute] ] [options]" + "\n Options: " + 
	"\n\t-username <user name> - specifies the name of the user used to connect to a database" + 
	"\n \t-password <pwd> - specifies the password to be used to connect to a database" + 
	"\n\t-url <URL> - specifies the database URL (e.g. http://localhost:1567/WPML)" +
	"\n\t-drivers <jdbc driver> - specifies the driver to use to connect to the database." + 
	"\n\t-help print this message" + "\n" + 
	"\n \tIf any of user, password, url and drivers options  are not specified, we consult "+
	"\n   wpml.propertiers the type of repository to use, via singleton.pdp.repository property."+
	"\n   However, if none are specified, then for  policy repository we use a policy repository " +
	"\n   according to the configuration for singleton.pdp.repository." + "\n" +
	"\n Examples:" + 
	"\n   ... -import policy policies.spl : loads the policies in policies.spl into the repository" + 
	"\n   ... -export attribute attr.json : exports the attributes in the repository into the file attr.json" + 
	"\n   ... -export attribute  : exports the attributes in the repository to stdout" +
	"\n   ... -clear policy : removes all policies from the repository" + 
	"\n";


	public static void main(String[] args)
	throws Throwable
	{
		// System.exit is called only for a non-zero status, so a successful run, help included,
		// ends by returning from main.
		int status = doMain(args);
		if (status != 0) {
			System.exit(status);
		}
	}

	/**
	 * Runs this tool without exiting the VM, returning the exit status instead.
	 * 
	 * @param args the command line arguments
	 * @return 0 on success, otherwise a non-zero status
	 * @throws Throwable
	 */
	public static int doMain(String[] args)
	throws Throwable
	{
		// jdbcDrivers - The class name of the jdbc driver.
		// url - The database url that we connect to (e.g. a database on another machine)
		// uname - The username to use for the connection
		// pwd - The password used to authenticate uname to the database.
		CommandArgs cmdargs = new CommandArgs(args);

		// Help is checked first, so it wins over any command and returns 0 without touching a
		// repository.
		if (cmdargs.getFlag("help") || cmdargs.getFlag("-help")) {
			usage();
			return 0;
		}

		// All four fields are overwritten on each call, and an absent option leaves its field
		// null, so options from an earlier call are cleared.
		jdbcDrivers = cmdargs.getOption("drivers");
		url = cmdargs.getOption("url");
		uname = cmdargs.getOption("username");
		pwd = cmdargs.getOption("password");
		// Export is tested before import, clear and list, so it wins when several commands are
		// given; no command prints usage and returns -1.
		if (cmdargs.hasArgument("export")) {
			return doExport(cmdargs);
		} else if (cmdargs.hasArgument("import")) {
			return doImport(cmdargs);
		} else if (cmdargs.hasArgument("clear")) {
			return doClear(cmdargs);
		} else if (cmdargs.hasArgument("list")) {
			return doList(cmdargs);
		}
		usage();
		return -1;
	}

	private static int doList(CommandArgs cmdargs)
	throws Throwable
	{
		String what = cmdargs.getOption("list", new String[] { "attribute", "policy", "all" }, true);
		// With no value after list, both policies and attributes are listed.
		if (what == null) {
			what = "all";
		}

		IPMLRepository pmlrep = null;  
		int status = 0;
		try {
			if (what.equals("policy") || what.equals("all")) {
				IPolicyRepository prep = getPolicyRepository(cmdargs);
				prep.connect();
				listPolicies(prep);
				// pmlrep always holds the most recently connected repository, so the finally block
				// disconnects exactly that one.
				pmlrep = prep;
			}
			if (what.equals("attribute") || what.equals("all")) {
				if (pmlrep != null) {
					// The policy repository is disconnected before the attribute repository
					// connects, so at most one connection is open at a time.
					pmlrep.disconnect();
				}
				IAttributeRepository mrep = getAttributeRepository(cmdargs);
				mrep.connect();
				listAttributes(mrep);
				pmlrep = mrep;
			}

			if (pmlrep == null) {
				System.out.println("Must specify 'policy' or 'attribute' for list");
				status = -1;
			}
		} finally {

			if (pmlrep != null) {
				pmlrep.disconnect();
			}
		}
		return status;
	}

	private static void listAttributes(IAttributeRepository mrep)
	throws PMLException
	{
		System.out.println("Attributes in repository: " + mrep.itemCount());
		IRepositoryEntryID[] ids = mrep.getAllIDs();
		// A null ID array is treated as an empty repository.
		if (ids == null) {
			return;
		}
		for (int i = 0; i < ids.length; i++) {
			IAttribute attribute = mrep.get(ids[i]);
			System.out.println("Attribute " + i + ": " + attribute);
		}
	}


	private static void listPolicies(IPolicyRepository prep)
	throws PMLException
	{
		System.out.println("Policies in repository: " + prep.itemCount() + ", Sets in Repository: " + prep.setCount());
		IRepositoryEntryID[] ids = prep.getAllIDs();
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				IPolicy policy = prep.get(ids[i]);
				boolean activated = prep.isActive(ids[i]);
				boolean deployed = prep.isDeployed(ids[i]);
				System.out.println("Policy " + i + "(" +
						(activated ? "active" : "inactive") + "," +
						(deployed ? "deployed" : "not deployed") + "): " +
						policy);              
			}
		}

		// ids is reused for the set IDs; sets are printed with their name and attributes only.
		ids = prep.getAllSetIDs();
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				IPolicySet set = prep.getSet(ids[i]);
				System.out.println("Policy set " + i + " (name:"
						+ set.getName() + " attributes:"
						+ set.getAttributes() + ")");
			}
		}
	}


	private static int doClear(CommandArgs cmdargs)
	throws Throwable
	{
		// Unlike list, clear also accepts pep; with all, policies, attributes and PEP entries are
		// cleared in that order.
		String what = cmdargs.getOption("clear", new String[] { "attribute", "policy", "pep", "all" }, true);
		if (what == null) {
			what = "all";
		}
		IPMLRepository pmlrep = null;  
		int status = 0;
		// With any JDBC option given, getPEPRepository throws, so "clear all" then fails before
		// anything is cleared.
		IPEPRepository peprep = (what.equals("pep") || what.equals("all")) ? getPEPRepository(cmdargs) : null;
		try {
			if (what.equals("policy") || what.equals("all")) {
				IPolicyRepository prep = getPolicyRepository(cmdargs);
				prep.connect();
				prep.clear();
				pmlrep = prep;
			}
			if (what.equals("attribute") || what.equals("all")) {
				if (pmlrep != null) {
					pmlrep.disconnect();
				}
				IAttributeRepository mrep = getAttributeRepository(cmdargs);
				mrep.connect();
				mrep.clear();
				pmlrep = mrep;
			}
			if (what.equals("pep") || what.equals("all")) {
				if (pmlrep != null) {
					pmlrep.disconnect();
				}
				// The PEP repository was obtained before the try block, so here it is only
				// connected and cleared.
				IPEPRepository mrep = peprep;
				mrep.connect();
				mrep.clear();
				pmlrep = mrep;
			}
			if (pmlrep == null) {
				System.out.println("Must specify 'policy' or 'attribute' for clear");
				status = -1;
			}
		} finally {
			if (pmlrep != null) {
				pmlrep.disconnect();
			}
		}
		return status;
	}


	private static int doExport(CommandArgs cmdargs)
	throws Throwable
	{
		// Export has no default target, so a missing value returns -1 before any file or
		// repository is opened.
		String what = cmdargs.getOption("export", new String[] { "attribute", "policy" }, true);
		if (what == null) {
			System.out.println("Must specify 'policy' or 'attribute' for exports");
			return -1;
		}

		// The argument after the command is the file name; when there is none, output goes to
		// standard output.
		String exportFile = cmdargs.nextArgument(true);
		IPMLRepository pmlrep = null;   
		int status = 0;
		// The output file is created before any repository is opened, so a bad path fails before a
		// connection is made.
		OutputStream fos = ((exportFile == null) ? System.out : new FileOutputStream(new File(
				exportFile)));
		try {
			if (what.equals("policy")) {
				IPolicyRepository prep = getPolicyRepository(cmdargs);
				// The annotated policies are placed in this in-memory repository and exported from
				// it rather than from prep.
				IPolicyRepository annotatedPolicyRep = new PolicyRepository();
				annotatePolicies(prep, annotatedPolicyRep);
				// The last argument is System.out only when writing to a file; with output going
				// to standard output it is null, so nothing else is mixed into the JSON.
				PolicyRepositoryUtility.exportPolicies(fos, new JSONPolicyWriter(), annotatedPolicyRep, (exportFile == null) ? null
						: System.out);
				// With a null target this only strips the two status attributes from the in-memory
				// copies after they are written.
				deAnnotatePolicies(annotatedPolicyRep, null);
				pmlrep = prep;
			} else if (what.equals("attribute")) {
				IAttributeRepository mrep = getAttributeRepository(cmdargs);
				AttributeRepositoryUtility.exportAttributes(fos, new JSONAttributeWriter(), mrep, (exportFile == null) ? null
						: System.out);
				pmlrep = mrep;
			} else {
				System.out.println("Must specify 'policy' or 'attribute' for exports");
				status = -1;
			}
		} finally {
			// The stream is flushed in every case, but closed only when it is a file, so
			// System.out stays usable.
			fos.flush();
			if (fos != System.out) {
				fos.close();
			}
			if (pmlrep != null) {
				pmlrep.disconnect();
			}
		}
		return status;
	}


	private static void annotatePolicies(IPolicyRepository from, IPolicyRepository to)
	throws PMLException
	{
		to.connect();
		from.connect();
		IRepositoryEntryID[] ids = from.getAllIDs();
		// annotate each policy encountered with two attributes capturing
		// the policy's activation and deployment status.
		for (int i = 0; ((ids != null) && (i < ids.length)); i++) {
			IPolicy p = from.get(ids[i]);
			// The status attributes are added to the policy's own attribute list before it is put
			// into the target repository.
			AttributeList attrs = p.getAttributes();
			boolean activated = from.isActive(ids[i]);
			boolean deployed = from.isDeployed(ids[i]);
			// The same four constant attribute objects are added to every policy; only the value
			// chosen depends on the status.
			if (!deployed) {
				attrs.add(notDeployed);
			} else {
				attrs.add(Deployed);
			}
			if (!activated) {
				attrs.add(notActivated);
			} else {
				attrs.add(Activated);
			}
			to.put(p);
		}
		// Both repositories are disconnected here, so callers that need them again must reconnect.
		from.disconnect();
		to.disconnect();
	}

	private static void deAnnotatePolicies(IPolicyRepository from, IPolicyRepository to)
	throws PMLException
	{
		// remove from each policy encountered the two attributes capturing
		// the policy's activation and deployment status. If a target
		// repository is given, put the policy there with that status restored.
		if (to != null) {
			to.connect();
		}
		from.connect();
		IRepositoryEntryID[] ids = from.getAllIDs();
		for (int i = 0; ((ids != null) && (i < ids.length)); i++) {
			IPolicy p = from.get(ids[i]);
			// Status is read before the attributes are removed; a missing attribute counts as
			// true, so a policy without annotations is imported active and deployed.
			boolean activated = isTrue(p, PML_ACTIVATED_ATTR);
			boolean deployed = isTrue(p, PML_DEPLOYED_ATTR);
			removeDBToolAttributes(p);
			// The stripped list is written back to the source repository as well, so its copy no
			// longer carries the status attributes.
			from.replaceAttributes(ids[i], p.getAttributes());
			if (to != null) {
				// The status is applied to the ID returned by put; setDeployed takes its boolean
				// before the ID, while setActive takes it after.
				IRepositoryEntryID id = to.put(p);
				to.setActive(id, activated);
				to.setDeployed(deployed,id);
			}
		}
		from.disconnect();
		if (to != null) {
			to.disconnect();
		}
	}

	/**
	 * Reads a status attribute as a boolean: a missing attribute gives true, otherwise
	 * Boolean.valueOf gives true only for "true" in any case, so "TRUE" is true and "yes" is
	 * false.
	 */
	private static boolean isTrue(IPolicy p, String name)
	{
		Attribute sa = p.getAttributes().getAttribute(name);
		if (sa == null) {
			return true;
		}
		String value = sa.getParsableValue();
		return Boolean.valueOf(value);
	}


	private static int doImport(CommandArgs cmdargs)
	throws Throwable
	{
		String what = cmdargs.getOption("import", new String[] { "attribute", "policy" }, true);
		if (what == null) {
			System.out.println("Must specify 'policy' or 'attribute' for imports");
			return -1;
		}

		// Without a file name, input is read from System.in.
		String importFile = cmdargs.nextArgument(true);
		IPMLRepository pmlrep = null;    	
		int status = 0;
		InputStream fis = ((importFile == null) ? System.in : new FileInputStream(new File(
				importFile)));
		try {
			if (what.equals("policy")) {
				IPolicyRepository annotated = new PolicyRepository();
				// Policies are read into memory first so the status attributes can be stripped
				// before anything reaches the real repository.
				PolicyRepositoryUtility.importPolicies(fis, new JSONPolicyReader(), annotated,(importFile == null)? null: System.out);
				IPolicyRepository prep = getPolicyRepository(cmdargs);
				deAnnotatePolicies(annotated,prep);
				// deAnnotatePolicies leaves prep disconnected, so it is connected again for the
				// item count and the disconnect in the finally block.
				prep.connect();
				pmlrep = prep;
			} else if (what.equals("attribute")) {
				IAttributeRepository mrep = getAttributeRepository(cmdargs);
				// Attributes carry no status annotations, so they are imported straight into the
				// target repository.
				AttributeRepositoryUtility.importAttributes(fis, new JSONAttributeReader(), mrep, (importFile == null) ? null :System.out);
				pmlrep = mrep;
			} else {
				System.out.println("Must specify 'policy' or 'attribute' for exports");
				status =  -1;
			}
		} finally {
			fis.close();
			// The total is printed only for file input.
			if (importFile != null && pmlrep != null) {
				System.out.println(pmlrep.itemCount() + " total " + what + " in repository now.");   	
			}
			if (pmlrep != null) {
				pmlrep.disconnect();
			}
		}
		return status;

	}


	/**
	 * Builds a policy repository for callers outside this class, resetting all four static options
	 * from args first; options absent from args become null.
	 */
	public static IPolicyRepository getPolicyRepository(String[] args) throws PMLException {
		CommandArgs cmdargs = new CommandArgs(args);
		jdbcDrivers = cmdargs.getOption("drivers");
		url = cmdargs.getOption("url");
		uname = cmdargs.getOption("username");
		pwd = cmdargs.getOption("password");
		IPolicyRepository prep = getPolicyRepository(cmdargs);
		return prep;
	}

	private static IPolicyRepository getPolicyRepository(CommandArgs cmdargs) throws PMLException {
		IPolicyRepository prep;
		// Any single option selects JDBC, with the rest passed as null; for example, only -url u
		// gives JDBCPolicyRepository(null, u, null, null, false).
		if (jdbcDrivers == null && url == null && uname == null && pwd == null) {
			prep = SingletonDecisionPoint.instance();
		} else {
			prep = new JDBCPolicyRepository(jdbcDrivers, url, uname, pwd, false);
		}
		return prep;
	}
	private static IPEPRepository getPEPRepository(CommandArgs cmdargs) throws PMLException {
		// PEP entries are reachable only through the singleton; any JDBC option makes this throw.
		if (jdbcDrivers == null && url == null && uname == null && pwd == null) {
			return SingletonDecisionPoint.getPDPPEPRepository();
		} 
		throw new PMLException("PEP repository must be the one provided by SingletonDecisionPoint"); 
	}


	/**
	 * Same as the policy factory but for attributes; the repository is returned unconnected.
	 */
	public static IAttributeRepository getAttributeRepository(String[] args)
	{
		CommandArgs cmdargs = new CommandArgs(args);
		jdbcDrivers = cmdargs.getOption("drivers");
		url = cmdargs.getOption("url");
		uname = cmdargs.getOption("username");
		pwd = cmdargs.getOption("password");
		IAttributeRepository mrep = getAttributeRepository(cmdargs);
		return mrep;
	}

	private static IAttributeRepository getAttributeRepository(CommandArgs cmdargs)
	{
		IAttributeRepository mrep;
		if (jdbcDrivers == null && url == null && uname == null && pwd == null) {
			mrep = getRepositoryInstance();
		} else {
			mrep = new JDBCAttributeRepository(jdbcDrivers, url, uname, pwd, false);
		}
		return mrep;
	}
	/**
	 * Chooses an attribute repository to match the singleton's policy repository class: JDBC gives
	 * a default JDBCAttributeRepository, while the in-memory PolicyRepository or any other class
	 * gives an in-memory AttributeRepository, the latter with a severe log entry.
	 */
	public static IAttributeRepository getRepositoryInstance() {
		IAttributeRepository attributeRep;
		// The repository class is known only once the singleton has been made.
		try {
			SingletonDecisionPoint.instance();
		} catch (PMLException e) {
			// The checked PMLException is wrapped because this method declares no checked
			// exceptions.
			throw new IllegalStateException(e);
		}
		Class<IPolicyRepository> prepClass = SingletonDecisionPoint.getPolicyRepositoryClass();
		if (prepClass.equals(JDBCPolicyRepository.class)) {
			attributeRep = new JDBCAttributeRepository();
		} else if (prepClass.equals(PolicyRepository.class)) {
			attributeRep = new AttributeRepository();
		}  else {
			attributeRep = new AttributeRepository();
			PMLLogger.logger.severe("Can't map IAttributeRepository implementation to an IPEPRepository implementation. " +
			"Using memory.");
		}
		return attributeRep;
	}


	private static void usage()
	{
		System.out.println(USAGE_STRING);
	}
	/**
	 * These names tie the annotation written on export to isTrue and removeDBToolAttributes on
	 * import, so the three must agree.
	 */
	static final String PML_ACTIVATED_ATTR = "pmldb_activated";
	static final String PML_DEPLOYED_ATTR ="pmldb_deployed";

	/**
	 * Shared constants for the four name and value pairs added by annotatePolicies.
	 */
	static final BooleanAttribute notActivated = new BooleanAttribute(
			PML_ACTIVATED_ATTR, false);

	static final BooleanAttribute notDeployed = new BooleanAttribute(
			PML_DEPLOYED_ATTR,
			false);
	static final BooleanAttribute Activated = new BooleanAttribute(
			PML_ACTIVATED_ATTR, true);

	static final BooleanAttribute Deployed = new BooleanAttribute(
			PML_DEPLOYED_ATTR, true);
	/**
	 * Removes the activation and deployment attributes added by this tool from the given policy.
	 * 
	 * @param p the policy to clean up
	 */
	public static void removeDBToolAttributes(IPolicy p)
	{
		// Both names are removed even if only one is present.
		p.getAttributes().removeAttribute(PML_ACTIVATED_ATTR);
		p.getAttributes().removeAttribute(PML_DEPLOYED_ATTR);
	}
}
