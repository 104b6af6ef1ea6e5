/*
 * Stores application registrations as entries in a PEP repository from SingletonDecisionPoint,
 * each carrying string attributes APP, KEY, URI and IP plus cleanup tags. start fetches the
 * repository once, registers it with the cleanup helper and connects. storeRegistration starts the
 * registry if needed, removes entries with identical attributes, then puts a new PEPDescriptor and
 * returns its entry ID as the cookie that deregister expects. lookup and getRegistrations query by
 * attributes and rebuild registrations from APP, KEY and URI. lookup, getRegistrations and clear
 * use pepRepository directly, so start or a store must have run first.
 */
package com.ibm.watson.dsm.platform.topology.registry.wpml;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.common.attrs.StringAttribute;
import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.topology.IApplicationRegistration;
import com.ibm.watson.dsm.platform.topology.IDistributedApplicationRegistry;
import com.ibm.watson.dsm.platform.topology.registry.AbstractApplicationRegistry;
import com.ibm.watson.dsm.platform.topology.registry.ApplicationRegistration;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pdp.SingletonDecisionPoint;
import com.ibm.watson.pml.pep.PEPDescriptor;
import com.ibm.watson.pml.policy.IInstanceDescriptor;
import com.ibm.watson.pml.policy.InstanceDescriptor;
import com.ibm.watson.pml.policy.PolicyTypeEnum;
import com.ibm.watson.pml.repository.IPEPRepository;
import com.ibm.watson.pml.repository.IRepositoryEntryID;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;

public class WPMLRepAppRegistry
        extends AbstractApplicationRegistry
        implements IDistributedApplicationRegistry {

    /**
     * Null until initialize runs; stop throws RuntimeException while it is still null.
     */
    IPEPRepository pepRepository;

    private static final String APPNAME_ATTR = "APP";
    private static final String KEY_ATTR = "KEY";
    private static final String URI_ATTR = "URI";
    private static final String IP_ATTR = "IP";

    /**
     * Its instance tag, added to every stored entry, lets finalize delete only this registry's
     * entries.
     */
    private PEPRepCleanupHelper cleanupHelper = new PEPRepCleanupHelper();

    private synchronized void initialize()
            throws PMLException {
        // Fetched and registered with the helper only once; later calls to start reuse the same
        // repository.
        if (pepRepository == null) {
            pepRepository = SingletonDecisionPoint.getPDPPEPRepository();
            cleanupHelper.register(pepRepository);
        }
    }

    @Override
    public synchronized void start()
            throws DSMException {
        try {
            initialize();
            // Connecting before super.start matters because isStarted also requires a connected
            // repository.
            pepRepository.connect();
            super.start();
        }
        catch (PMLException e) {
            throw new DSMException("Can't connect to PEP repository", e);
        }
    }

    @Override
    public synchronized void stop()
            throws DSMException {
        if (pepRepository == null)
            throw new RuntimeException("stop() method called without start() having been called");

        try {
            // A PMLException from disconnect is printed, not thrown, so stop never fails for that
            // reason.
            super.stop();
            pepRepository.disconnect();
        }
        catch (PMLException e) {
            e.printStackTrace();
        }

    }

    public boolean deregister(Object tdaID)
            throws DSMException {
        DSMException exc = null;
        boolean r = false;

        // Only entry IDs from storeRegistration are accepted; any other cookie type throws
        // RuntimeException.
        if (tdaID instanceof IRepositoryEntryID) {
            try {
                if (!isStarted())
                    this.start();

                r = pepRepository.remove((IRepositoryEntryID) tdaID);

                // Stop once the repository holds no more entries
                if (pepRepository.itemCount() == 0)
                    this.stop();

            }
            catch (PMLException e) {
                // Kept and thrown after the branch, so the caller sees a DSMException that wraps
                // the PMLException.
                exc = new DSMException("Could not deregister", e);
            }
        }
        else
            throw new RuntimeException("Expected cookie of type " + IRepositoryEntryID.class.getName());

        if (exc != null)
            throw exc;
        else
            return r;
    }

    /**
     * Returns application identification information and location information
     * for a given TDA ID.
     *
     * @param tdaID The TDA ID is used to identify the application registry
     *              entry.
     * @return The application identification information and location
     * information of the identified TDA.
     * @throws DSMException if a communication with the PEP or PDP failed
     */
    private IApplicationRegistration getApplicationRegistration(IRepositoryEntryID tdaID)
            throws DSMException {

        AttributeList alist = null;
        try {
            alist = pepRepository.getAttributes(tdaID);
        }
        catch (PMLException e) {
            throw new DSMException("Could not get attributes", e);
        }

        if (alist != null) {
            // A null list or fewer than four attributes falls through to the exception at the end.
            if (alist.size() >= 4) {
                StringAttribute appNameAttr = (StringAttribute) alist.getAttribute(APPNAME_ATTR);
                StringAttribute instanceIDAttr = (StringAttribute) alist.getAttribute(KEY_ATTR);
                StringAttribute uriAttr = (StringAttribute) alist.getAttribute(URI_ATTR);
                // The IP value is read only to build the error message; the registration is
                // rebuilt from name, key and URI.
                StringAttribute ipAttr = (StringAttribute) alist.getAttribute(IP_ATTR);

                URI uri = null;
                try {
                    uri = new URI(uriAttr.getValue());
                    IApplicationDescriptor appDesc = new ApplicationDescriptor(appNameAttr.getValue(), instanceIDAttr.getValue());
                    return new ApplicationRegistration(appDesc, uri);
                }
                catch (URISyntaxException e) {
                    throw new DSMException("URI was corrupted in database:" + uriAttr.getValue(), e);
                }
                catch (UnknownHostException e) {
                    throw new DSMException("IP address is not convertable: " + ipAttr.getValue(), e);
                }
            }
        }
        throw new DSMException("Did find expected number of attributes on registration");
    }

    public IApplicationRegistration lookup(IApplicationDescriptor appDesc) {
        String appName = appDesc.getApplicationNamespace();
        String key = appDesc.getInstanceID();

        AttributeList alist = new AttributeList();
        alist.add(makeKeyAttribute(key));
        // Matches on KEY and APP only, so entries that differ only in URI or IP all match.
        alist.add(makeAppAttribute(appName));

        try {
            IRepositoryEntryID[] ids = pepRepository.get(alist);
            if (ids == null || ids.length == 0)
                return null;

            try {
                // Only the first match is used, and a failure to rebuild it is returned as null,
                // just like no match.
                return getApplicationRegistration(ids[0]);
            }
            catch (DSMException e) {
                return null;
            }
        }
        catch (PMLException e) {
            return null;
        }

    }

    /**
     * Stores a registration.
     *
     * @param reg The registration to be stored.
     * @return TDA ID which can be used for removing the same registration.
     * @throws DSMException if the storage operation failed
     */
    protected IRepositoryEntryID storeRegistration(IApplicationRegistration reg)
            throws DSMException {
        String appName = reg.getApplicationDescriptor().getApplicationNamespace();
        String key = reg.getApplicationDescriptor().getInstanceID();
        URI recvr = reg.getURI();
        InetAddress ip = reg.getIPAddress();

        // Starting here also connects the repository before the query and put below.
        if (!this.isStarted())
            this.start();

        AttributeList alist = new AttributeList();
        alist.add(makeAppAttribute(appName));
        alist.add(makeKeyAttribute(key));
        alist.add(makeAttribute(recvr));
        alist.add(makeAttribute(ip));

        // Remove any previous statements
        try {
            // The query uses all four attributes, so storing the same registration twice replaces
            // the old entry; an entry with the same app and key but another URI stays, and lookup
            // may return either one.
            IRepositoryEntryID[] ids = pepRepository.get(alist);
            if (ids != null)
                pepRepository.remove(ids);
        }
        catch (PMLException e) {
            throw new DSMException("Could not clean up registry", e);
        }
        // Tags are added after the duplicate query, so that query is not limited to entries stored
        // through this helper.
        cleanupHelper.addTags(alist);

        IInstanceDescriptor id = new InstanceDescriptor("foo", "java.lang.Object");
        // Only the attribute list is read back by this class; the descriptor's other fields are
        // not queried.
        PEPDescriptor descriptor = new PEPDescriptor("dontcare", PolicyTypeEnum.OBLIGATION, "", "", alist, new IInstanceDescriptor[]{id});
        try {
            IRepositoryEntryID entryID = pepRepository.put(descriptor);
            return entryID;
        }
        catch (PMLException e) {
            throw new DSMException("Could not store PEP descriptor", e);
        }
    }

    private StringAttribute makeAppAttribute(String appName) {
        StringAttribute sa = new StringAttribute(APPNAME_ATTR, appName);
        return sa;
    }

    private StringAttribute makeKeyAttribute(String key) {
        StringAttribute sa = new StringAttribute(KEY_ATTR, key);
        return sa;
    }

    private StringAttribute makeAttribute(URI recvr) {
        StringAttribute sa = new StringAttribute(URI_ATTR, recvr.toString());
        return sa;
    }

    private StringAttribute makeAttribute(InetAddress ip) {
        String addr = ip.toString();
        int index = addr.indexOf("/");
        if (index >= 0)
            addr = addr.substring(index + 1, addr.length());
        StringAttribute sa = new StringAttribute(IP_ATTR, addr);
        return sa;
    }

    public void clear()
            throws DSMException {
        try {
            // Removes every entry in the repository, not only those tagged by this registry.
            pepRepository.clear();
        }
        catch (PMLException e) {
            throw new DSMException("Could not clear repository", e);
        }
    }

    protected void finalize()
            throws Throwable {
        try {
            // Runs when the registry is garbage collected and deletes entries with this instance's
            // tag; any exception is ignored so super.finalize still runs.
            cleanupHelper.deregister(pepRepository);
        }
        catch (Exception e) {}
        finally {
            super.finalize();
        }
    }

    /**
     * Returns false if the repository disconnected after start, so storeRegistration and
     * deregister will call start again.
     */
    public synchronized boolean isStarted() {
        if (super.isStarted()) {
            if (pepRepository != null) {
                if (pepRepository.isConnected()) {
                    return true;
                }
            }
        }

        return false;
    }

    // not the most efficient implementation.
    public Collection<IApplicationRegistration> getRegistrations(String appNamespace) {
        Collection<IApplicationRegistration> apps = new ArrayList<IApplicationRegistration>();
        StringAttribute attr = makeAppAttribute(appNamespace);
        AttributeList alist = new AttributeList();
        // A query on APP alone returns every entry in the namespace, each then read back with its
        // own getAttributes call.
        alist.add(attr);

        try {
            IRepositoryEntryID[] ids = pepRepository.get(alist);
            if (ids != null) {
                for (int i = 0; i < ids.length; i++) {
                    try {
                        IApplicationRegistration reg = getApplicationRegistration(ids[i]);
                        if (reg != null) {
                            apps.add(reg);
                        }
                    }
                    catch (DSMException e) {
                        // An entry that cannot be rebuilt is printed and skipped, so the result
                        // can be shorter than the number of matching IDs.
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (PMLException e) {
            e.printStackTrace();
        }
        return apps;
    }
}
