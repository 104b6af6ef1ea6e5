package com.ibm.watson.pml.pdp.internal;

import com.ibm.arena.common.attrs.Attribute;
import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.common.attrs.StringAttribute;
import com.ibm.watson.pml.repository.IPEPRepository;
import com.ibm.watson.pml.util.PMLLogger;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

/**
 * PDPCleanupHelper
 *
 * This component ensures that all PeP registrations are cleaned from the 
 * PeP Repositories. Each PeP Descriptor has attributes attached to it:
 * one that uniquely tags all the descriptors loaded from a specific class
 * loader, and another that is unique to this helper instance. 
 * A shutdown hook that is installed when the first PeP repository is 
 * registered will remove all PeP Descriptors with the class loader tag. 
 * A method (deregisterPDP) is provided to remove the descriptors tagged 
 * by this helper instance from a single repository.
 *  
 */
public class PDPCleanupHelper
{
	/**
	 * Tag naming this helper instance; every instance gets its own random value, so deregisterPDP
	 * removes only the descriptors it tagged.
	 */
	private String PDP_ID_ATTR_NAME  = "__pdp_id__";
	private StringAttribute pdpIDAttr = new StringAttribute(PDP_ID_ATTR_NAME, UUID.randomUUID().toString());

	private static List<IPEPRepository> 		registeredPEPReps = new Vector<IPEPRepository>();
	private static PEPCleanupThread 			shutdownHook 	  = null;

	/**
	 * Tag shared by every helper loaded through the same class loader, because the value is made
	 * once in a static initializer; the shutdown hook removes by this tag.
	 */
	private static String PDP_CLASSLOADER_ID_ATTR_NAME = "__pdp_cl_id__";
	private static StringAttribute pdpClassLoaderIDAttr = 
			new StringAttribute(PDP_CLASSLOADER_ID_ATTR_NAME, UUID.randomUUID().toString());

	/**
	 * Removes class-loader-tagged descriptors from every registered repository, then empties the
	 * list. Synchronizing on the list keeps registerPDP and deregisterPDP from changing it while
	 * it is iterated.
	 */
	public static synchronized void cleanupAllPEP()
	{ 
		if (registeredPEPReps != null) {
			synchronized (registeredPEPReps)
			{
				PMLLogger.logger.fine("Removing pep registrations for class loader tagged with attribute "
								+ pdpClassLoaderIDAttr 
								+ " from " + registeredPEPReps.size() 
								+ " repositories.");
				Iterator<IPEPRepository> iter = registeredPEPReps.iterator();
				while (iter.hasNext())
				{
					IPEPRepository pdp = iter.next(); 
					cleanupPEP (pdp, pdpClassLoaderIDAttr);
				}
				registeredPEPReps.clear();
			}
		}

	}

	/**
	 * Adds both tags to the given list in place and returns that same list.
	 */
	public AttributeList addTags(AttributeList attrs) {
		attrs.add(pdpClassLoaderIDAttr);
		attrs.add(pdpIDAttr);
		return attrs;
	}

	public AttributeList removeTags(AttributeList attrs) {
		attrs.removeAttribute(pdpClassLoaderIDAttr.getName());
		attrs.removeAttribute(pdpIDAttr.getName());
		return attrs;
	}


	/**
	 * Each repository is connected, cleared of entries carrying the attribute, and disconnected.
	 * Any failure, including one from connect, is logged at finest and dropped, so one bad
	 * repository never stops the remaining cleanup.
	 */
	private static void cleanupPEP(IPEPRepository pepRep, Attribute attr)
	{
		AttributeList pdpIDList = new AttributeList();
		pdpIDList.add(attr);
		PMLLogger.logger.finer("Removing PEP registrations tagged with attribute ", attr);

		synchronized (pdpIDList)
		{
			try
			{
				pepRep.connect();
				try
				{
					pepRep.remove(pdpIDList);
				} finally
				{
					pepRep.disconnect();
				}
			} catch (Throwable t)
			{
				PMLLogger.logger.finest("Ignoring exception removing PEP registrations: ",
						t.getLocalizedMessage());
			}
		}
	}

	/**
	 * Leaves the class-loader-tagged entries of other helpers in this repository untouched.
	 */
	public void deregisterPDP(IPEPRepository pepRep) {
		PMLLogger.logger.finer("Deregistering PEP repository ", pepRep.toString());
		registeredPEPReps.remove(pepRep);
		cleanupPEP(pepRep, pdpIDAttr);
	}

	public void registerPDP(IPEPRepository pepRep) {
		PMLLogger.logger.finer("Registering PEP repository ", pepRep.toString());

		// Double-checked so the hook is installed only once per class loader; the inner check
		// under the lock stops two first registrations from both adding a hook.
		if (shutdownHook == null)
		{
			synchronized (pdpClassLoaderIDAttr)
			{
				if (shutdownHook == null)
				{
					PMLLogger.logger.finer("Installing PEP registry shutdown hook");
					shutdownHook = new PEPCleanupThread(this);
					Runtime.getRuntime().addShutdownHook(shutdownHook);
				}
			}
		}
		// Added after the hook is in place, so any repository in the list is covered at shutdown.
		registeredPEPReps.add(pepRep);
	}


	private static class PEPCleanupThread
	extends Thread
	{

		PEPCleanupThread(PDPCleanupHelper info)
		{
			super("PEP cleanup hook: " + pdpClassLoaderIDAttr.getValue());
		}

		/**
		 * Runs pending finalizers first, so PEPRegistration finalizers can deregister before the
		 * bulk removal.
		 */
		public void run()
		{
			PMLLogger.logger.finer("Shutdown hook executed");
			Runtime.getRuntime().runFinalization();
			cleanupAllPEP();
		}
	} // end of PEPCleanupThread

}
