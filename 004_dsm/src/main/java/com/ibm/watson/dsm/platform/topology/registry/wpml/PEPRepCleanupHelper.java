/*
 * Tags PEP repository entries with two random UUID attributes so they can be deleted in bulk
 * later: one static tag shared by every helper in the class loader, and one tag per helper
 * instance. register keeps repositories in a static list and, on first use, installs a JVM
 * shutdown hook. At shutdown the hook runs pending finalization, then cleanupAllPEP deletes every
 * entry carrying the class-loader tag from each listed repository and empties the list. deregister
 * drops one repository and deletes only the entries with this instance's tag. Attribute lists must
 * go through addTags before they are stored, or neither removal will find them.
 */
package com.ibm.watson.dsm.platform.topology.registry.wpml;

import com.ibm.arena.common.attrs.Attribute;
import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.common.attrs.StringAttribute;
import com.ibm.watson.dsm.platform.topology.TopologyLogger;
import com.ibm.watson.pml.repository.IPEPRepository;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

class PEPRepCleanupHelper {
    private String CLEANUP_ID_ATTR_NAME = "__cleanup_id__";
    /**
     * A new UUID for each helper, so entries stored through different helpers can be removed apart
     * from one another.
     */
    private StringAttribute cleanupIDAttr = new StringAttribute(CLEANUP_ID_ATTR_NAME, UUID.randomUUID().toString());

    // for the time being, we have a single cleanup hook per class loader

    private static List<IPEPRepository> registeredPEPReps = new Vector<IPEPRepository>();

    /**
     * Set at most once, inside register, and never removed.
     */
    private static PEPCleanupThread shutdownHook = null;

    // This is an attribute applied to all PEP reps this class loader has
    // registered
    private static String CLASSLOADER_ID_ATTR_NAME = "__classloader_id__";
    private static StringAttribute classLoaderIDAttr = new StringAttribute(CLASSLOADER_ID_ATTR_NAME, UUID.randomUUID().toString());

    /**
     * Cleanup all registered. Called in shutdown hook and should be
     * called externally in all registered PEP/PDP Repositories
     */
    public static synchronized void cleanupAllPEP() {

        if (registeredPEPReps != null) {
            // Vector locks on itself, so holding its monitor keeps register and deregister from
            // changing the list during iteration.
            synchronized (registeredPEPReps) {
                // Logs the shared tag and the repository count before any removal.
                TopologyLogger.logger.fine("Removing pep registrations for class loader tagged with attribute " + classLoaderIDAttr + " from "
                        + registeredPEPReps.size() + " repositories.");

                Iterator<IPEPRepository> iter = registeredPEPReps.iterator();
                while (iter.hasNext()) {
                    IPEPRepository pdp = iter.next();
                    cleanupPEP(pdp, classLoaderIDAttr);
                }
                // Emptying the list makes a second call find nothing to clean.
                registeredPEPReps.clear();
            }
        }
    }

    public AttributeList addTags(AttributeList attrs) {

        // The same list is changed in place and returned, so callers may use either reference.
        attrs.add(classLoaderIDAttr);
        attrs.add(cleanupIDAttr);
        return attrs;
    }

    private static void cleanupPEP(IPEPRepository pepRep, Attribute attr) {
        AttributeList pdpIDList = new AttributeList();
        // A one-attribute query, so remove matches every entry that carries this tag whatever its
        // other attributes.
        pdpIDList.add(attr);
        TopologyLogger.logger.finer(new Object[]{"Removing PEP registrations tagged with attribute ", attr});
        synchronized (pdpIDList) {
            try {
                pepRep.connect();
                pepRep.remove(pdpIDList);
                pepRep.disconnect();
            }
            catch (Throwable t) {
                TopologyLogger.logger.finest(new Object[]{"Ignoring exception removing PEP registrations: ", t.getLocalizedMessage()});
            }
        }
    }

    /**
     * Deregister the individual repository, in the event of an object
     * being finalized
     */
    public void deregister(IPEPRepository pepRep) {
        TopologyLogger.logger.finer(new Object[]{"Deregistering PEP repository ", pepRep.toString()});
        // Vector.remove uses equals and drops only the first occurrence.
        registeredPEPReps.remove(pepRep);
        cleanupPEP(pepRep, cleanupIDAttr);
    }

    public void register(IPEPRepository pepRep) {
        TopologyLogger.logger.finer(new Object[]{"Registering PEP repository ", pepRep.toString()});
        if (shutdownHook == null) {
            synchronized (classLoaderIDAttr) {
                // Checked again after taking the lock, so a thread that lost the race does not add
                // a second hook.
                if (shutdownHook == null) {
                    TopologyLogger.logger.finer("Installing PEP registry shutdown hook");
                    shutdownHook = new PEPCleanupThread(this);
                    Runtime.getRuntime().addShutdownHook(shutdownHook);
                }
            }
        }
        // No duplicate check: a repository registered twice is cleaned twice at shutdown.
        registeredPEPReps.add(pepRep);
    }

    private static class PEPCleanupThread extends Thread {

        PEPCleanupThread(PEPRepCleanupHelper info) {
            super("PEP cleanup hook: " + classLoaderIDAttr.getValue());
        }

        public void run() {
            TopologyLogger.logger.finer("Shutdown hook executed");
            // Runs pending finalizers first, so finalize methods that call deregister finish
            // before the bulk removal.
            Runtime.getRuntime().runFinalization();
            PEPRepCleanupHelper.cleanupAllPEP();
        }
    }

}
