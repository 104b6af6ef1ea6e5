package com.ibm.watson.dsm.platform.topology.physical.internal;

import com.ibm.arena.common.locking.IReaderWriterLock;
import com.ibm.arena.common.locking.ReaderWriterThreadLock;
import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.topology.IApplicationRegistration;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopology;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopologyListener;
import com.ibm.watson.dsm.platform.topology.TopologyLogger;
import com.ibm.watson.dsm.platform.topology.registry.ApplicationRegistration;
import com.ibm.watson.dsm.util.AbstractKeyedListenerManager;
import com.ibm.watson.dsm.util.HostAddress;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Routing tables with minimal dependencies on platform. This keeps track of all routes that are
 * viewable on this host. The view of the world is enlarged when two RouterTables instances join
 * ({@link #putSharedTopologyInfo(SharedTopologyInfo)}).
 */
public class RouterTables extends
        AbstractKeyedListenerManager<IApplicationDescriptor, IPhysicalTopologyListener, IApplicationDescriptor, IPhysicalTopology, Object>
        implements Runnable {

    /**
     * Comparator for sorting routes.
     */
    private static class PathComparator implements Comparator<Route> {

        /**
         * Orders by ascending cost only; routes of equal cost keep no defined order in the queue.
         */
        public int compare(Route r1, Route r2) {
            if (r1.cost < r2.cost)
                return -1;
            else if (r1.cost > r2.cost)
                return 1;
            return 0;
        }
    }

    private static String hostName = null;

    /** Zero-hop apps - this host */
    protected final List<ExpiringApplicationRegistration> localApps = new ArrayList<ExpiringApplicationRegistration>();

    /** Zero-hop neighbors - other router tables on the same host */
    List<ExpiringApplicationRegistration> zeroHopNeighbors = new ArrayList<ExpiringApplicationRegistration>();

    /** One-hop neighbors - router tables on other hosts */
    List<ExpiringApplicationRegistration> oneHopNeighbors = new ArrayList<ExpiringApplicationRegistration>();

    /**
     * Priority queue of routes for each potential destination.
     */
    Map<ExpiringApplicationRegistration, PriorityQueue<Route>> routes = new HashMap<ExpiringApplicationRegistration, PriorityQueue<Route>>();

    private final IReaderWriterLock rwLock = new ReaderWriterThreadLock();

    private long expire_msec;

    private boolean neighborsOnly;

    private List<InetAddress> localInetAddresses = null;

    /** Unique ID for this instance of the RouterTable */
    private String uuid;

    static final PathComparator pathComparator = new PathComparator();

    /**
     * Registered application with reception timestamp.
     */
    private static class ExpiringApplicationRegistration {

        /**
         * Constructor
         * 
         * @param appReg
         */
        public ExpiringApplicationRegistration(IApplicationRegistration appReg) {
            registration = appReg;
            refreshTimestamp();
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return registration.toString() + "/ts=" + timestamp;
        }

        /**
         * Set the timestamp to the current time.
         */
        public void refreshTimestamp() {
            timestamp = System.currentTimeMillis();
        }

        /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // Only the registration takes part in hashing and equality; the timestamp is left out
            // so that refreshing a registration never changes its map key.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((registration == null) ? 0 : registration.hashCode());
            return result;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ExpiringApplicationRegistration other = (ExpiringApplicationRegistration) obj;
            if (registration == null) {
                if (other.registration != null)
                    return false;
            }
            else if (!registration.equals(other.registration))
                return false;
            return true;
        }

        final IApplicationRegistration registration;

        transient long timestamp;
    }

    /**
     * Routing tables constructor
     * 
     * @param neighborsOnly true if this instance will not respond to requests for remote apps, just
     *        neighbors.
     * @param expire_msec number of milliseconds for registration expiration.
     * @param localInetAddresses can be null
     */
    public RouterTables(boolean neighborsOnly, long expire_msec,
            List<InetAddress> localInetAddresses) {
        this.uuid = UUID.randomUUID().toString();
        this.neighborsOnly = neighborsOnly;
        this.expire_msec = expire_msec;
        this.localInetAddresses = localInetAddresses;
    }

    private List<IApplicationRegistration> fromExpiringApplicationRegistration(
            List<ExpiringApplicationRegistration> apps) {
        List<IApplicationRegistration> ear = new ArrayList<IApplicationRegistration>();
        for (Iterator<ExpiringApplicationRegistration> iter = apps.iterator(); iter.hasNext();) {
            ear.add(iter.next().registration);
        }
        return ear;
    }

    /**
     * Engage in a routing table exchange with another instance. Add any new or refreshable
     * neighbors or routes.
     * 
     * @param sri the incoming routing information from another instance of a RouterTable
     * @return true if a new neighbor was added by the put. If sri.id.equals(uuid) then the put is
     *         not done at all and false is returned - this instance already has its own
     *         information.
     */
    public boolean putSharedTopologyInfo(SharedTopologyInfo sri) {

        Set<IApplicationDescriptor> endApps = null;
        Set<IApplicationDescriptor> beginApps = null;
        boolean newNeighbor = false;

        // Ignore updates from myself
        if (sri.id.equals(uuid))
            return false;

        TopologyLogger.logger.fine(new Object[] {"Received new topology info: \n", sri});

        // if the source has the same host addresses, add into zeroHopNeighbors else oneHop
        // neighbors
        boolean sameHost = localHostAddresses != null
                && localHostAddresses.equals(sri.sourceHostAddresses);

        List<ExpiringApplicationRegistration> neighbors;

        if (sameHost)
            neighbors = zeroHopNeighbors;
        else
            neighbors = oneHopNeighbors;

        try {
            // The write lock spans both reachable-peer snapshots and all table changes, so begin
            // and end sets compare the same consistent state; listeners are notified only after
            // the unlock.
            rwLock.writeLock();
            // Snapshot of every reachable app before the merge; compared with the after-snapshot
            // to find name spaces whose membership changed.
            beginApps = getReachablePeers(null, -1, false);

            // Process neighbors
            List<IApplicationRegistration> apps = sri.getSourceApplicationNodes();
            if (apps != null) {
                for (IApplicationRegistration reg : apps) {
                    IApplicationDescriptor appDesc = reg.getApplicationDescriptor();

                    // skip applications that are registered locally
                    if (isRegisteredLocally(appDesc)) {
                        continue;
                    }

                    // Found a valid neighbor
                    ExpiringApplicationRegistration ear = new ExpiringApplicationRegistration(reg);

                    int localIndex = indexOfMatchingAppDesc(localApps, ear.registration
                            .getApplicationDescriptor());
                    if (localIndex >= 0) {
                        // An app already in localApps is never also held as a neighbor, so a
                        // remote copy of it cannot shadow the local registration.
                        continue; // local host has first read on this registration
                    }

                    // Add a new neighbor or refresh an existing one
                    int neighborIndex = indexOfMatchingAppDesc(neighbors, ear.registration
                            .getApplicationDescriptor());
                    if (neighborIndex < 0) {
                        newNeighbor = true;
                        neighbors.add(ear);
                        TopologyLogger.logger.finest("Added registration "
                                + reg.getApplicationDescriptor());
                    }
                    else {
                        // replace with refreshed timestamp
                        neighbors.remove(neighborIndex);
                        neighbors.add(ear);
                        TopologyLogger.logger.finest("Refreshed registration "
                                + reg.getApplicationDescriptor());
                    }
                }
            }

            if (!neighborsOnly) {
                // Process remotes ...
                List<Route> routes = sri.getRoutes();
                if (routes != null) {
                    for (Route r : routes) {
                        IApplicationDescriptor destAppDesc = r.destination
                                .getApplicationDescriptor();
                        if (isRegisteredLocally(destAppDesc)) {
                            continue;
                        }
                        else {
                            // NOTE convention that destination node name spaces are unique in a route
                            String destAppNameSpace = destAppDesc.getApplicationNamespace();
                            // Iterates the sender's own apps, so a null app list from the sender
                            // with non-null routes would throw here; a route is only re-advertised
                            // through a sender app in the destination's name space.
                            for (IApplicationRegistration appNode : apps) {
                                IApplicationDescriptor srcAppDesc = appNode
                                        .getApplicationDescriptor();
                                String srcAppNameSpace = srcAppDesc.getApplicationNamespace();
                                if (destAppNameSpace.equals(srcAppNameSpace)) {
                                    // match - create a new route
                                    Route newRoute = new Route(r.destination, appNode, r.cost + 1);
                                    // Routes accumulate per destination; duplicates from repeated
                                    // exchanges are only dropped once their timestamps expire.
                                    add(newRoute);
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // Taken in the finally block so the after-snapshot is read while the write lock is
            // still held, even if processing threw part way.
            endApps = getReachablePeers(null, -1, false);
            rwLock.writeUnlock();
        }
        // Runs outside the lock so listener callbacks cannot block other readers or writers. Both
        // additions and removals count here, since a merge can add neighbors and routes.
        notifyPeerTopologyChange(beginApps, endApps, /*removesOnly:*/false);
        return newNeighbor;
    }

    /**
     * Get the neighbor index with the target app descriptor
     * 
     * @param neighbors
     * @param appDesc
     * @return the index or negative value if not found
     */
    private static int indexOfMatchingAppDesc(List<ExpiringApplicationRegistration> neighbors,
            IApplicationDescriptor appDesc) {
        for (int i = 0; i < neighbors.size(); i++) {
            ExpiringApplicationRegistration ear = neighbors.get(i);
            if (ear.registration.getApplicationDescriptor().equals(appDesc)) {
                return i;
            }
        }
        return -1;
    }

    private void add(Route route) {
        // The wrapper's equals and hashCode use only the registration, so this fresh wrapper finds
        // the existing queue for the same destination regardless of timestamp.
        ExpiringApplicationRegistration dest = new ExpiringApplicationRegistration(route.destination);
        PriorityQueue<Route> routeList = routes.remove(dest);
        if (routeList == null) {
            // 11 is the default initial capacity of PriorityQueue; the comparator keeps the lowest
            // cost route at the head.
            routeList = new PriorityQueue<Route>(11, pathComparator);
        }
        // Re-inserting with the fresh wrapper refreshes the destination key's timestamp.
        routes.put(dest, routeList);
        routeList.add(route);
    }

    /**
     * Get the current routing information for this instance and scrub the routing tables of stale
     * information.
     * 
     * @return the shared routing information for this instance of RouterTable.
     */
    public SharedTopologyInfo getSharedTopologyInfo() {
        // Culls and notifies before taking the read lock, because removeStaleEntriesAndNotify
        // takes the write lock itself.
        removeStaleEntriesAndNotify();
        try {
            rwLock.readLock();

            List<IApplicationRegistration> regList = fromExpiringApplicationRegistration(localApps);
            SharedTopologyInfo sri = new SharedTopologyInfo(uuid, localHostAddresses, regList);
            if (!neighborsOnly) {
                // Add routes
                for (Iterator<ExpiringApplicationRegistration> iter = routes.keySet().iterator(); iter
                        .hasNext();) {
                    ExpiringApplicationRegistration node = iter.next();
                    PriorityQueue<Route> routeList = routes.get(node);
                    // element() cannot fail here because removeStaleEntries drops any destination
                    // whose queue becomes empty; only the cheapest route per destination is
                    // shared.
                    Route bestRoute = routeList.element();
                    sri.addRoute(bestRoute);
                }
            }
            return sri;
        } finally {
            rwLock.readUnlock();
        }
    }

    /**
     * Dump stale entries without notifying listeners. Use
     * {@link #removeStaleEntriesAndNotify()} to also notify.
     */
    private void removeStaleEntries() {
        try {
            rwLock.writeLock();
            // Dump stale registrations, NOTE: local registrations are not culled
            long now = System.currentTimeMillis();
            removeStaleNodes(zeroHopNeighbors, now);
            removeStaleNodes(oneHopNeighbors, now);
            List<ExpiringApplicationRegistration> toRemove = new ArrayList<ExpiringApplicationRegistration>();
            for (ExpiringApplicationRegistration dest : routes.keySet()) {
                // Route keys get a fresh timestamp whenever a route to the destination is added,
                // so a destination is dropped only after expire_msec without new routes.
                if (now - dest.timestamp > expire_msec) {
                    toRemove.add(dest);
                }
                else {
                    PriorityQueue<Route> pq = routes.get(dest);
                    removeStaleRoutes(pq, now);
                    // An empty queue is removed so later element() calls on any remaining queue
                    // always find a route.
                    if (pq.size() == 0)
                        toRemove.add(dest);
                }
            }
            // Removal is deferred to a second loop to avoid changing the key set while iterating
            // over it.
            for (ExpiringApplicationRegistration n : toRemove)
                routes.remove(n);
        } finally {
            rwLock.writeUnlock();
        }
    }

    private void notifyPeerTopologyChange(Set<IApplicationDescriptor> beginApps,
            Set<IApplicationDescriptor> endApps, boolean removesOnly) {
        // Equal snapshots mean no name space changed, so no listener is called.
        if (endApps.size() == beginApps.size() && endApps.equals(beginApps))
            return;

        Set<IApplicationDescriptor> toNotify = new HashSet<IApplicationDescriptor>();

        // Only name spaces that still have at least one app in endApps are examined, so a name
        // space that emptied out entirely produces no notification.
        for (IApplicationDescriptor appDesc : endApps) {
            Set<IApplicationDescriptor> matchingBeginners = getPeers(appDesc, beginApps);
            Set<IApplicationDescriptor> matchingEnders = getPeers(appDesc, endApps);
            if (removesOnly) {
                // In removal mode only shrinking name spaces are reported; the remaining peers of
                // that space are notified, not the ones that left.
                if (matchingEnders.size() < matchingBeginners.size()) {
                    // one or more peers in this name space went away
                    toNotify.addAll(matchingEnders);
                }
            }
            else {
                if (matchingBeginners.size() != matchingEnders.size()
                        || !matchingBeginners.equals(matchingEnders)) {
                    // the peers in this name space changed
                    toNotify.addAll(matchingEnders);
                }
            }
        }

        for (IApplicationDescriptor appDesc : toNotify) {
            notifyListeners(appDesc, appDesc, null);
        }
    }

    private void notifyNameSpacePopulationChange(IApplicationDescriptor appDesc) {
        // getNeighbors excludes appDesc itself, so the registering or deregistering app is never
        // notified of its own change.
        Set<IApplicationDescriptor> peers = getNeighbors(appDesc);
        for (IApplicationDescriptor peer : peers)
            notifyListeners(peer, peer, null);
    }

    /**
     * Get apps in the same name space as target app descriptor
     * 
     * @param target
     * @param apps
     * @return subset of apps
     */
    private Set<IApplicationDescriptor> getPeers(IApplicationDescriptor target,
            Set<IApplicationDescriptor> apps) {
        Set<IApplicationDescriptor> res = new HashSet<IApplicationDescriptor>();
        String targetNameSpace = target.getApplicationNamespace();
        for (IApplicationDescriptor ad : apps)
            if (targetNameSpace.equals(ad.getApplicationNamespace()))
                res.add(ad);
        return res;
    }

    private void removeStaleNodes(List<ExpiringApplicationRegistration> nodes, long now) {
        for (Iterator<ExpiringApplicationRegistration> iter = nodes.iterator(); iter.hasNext();) {
            ExpiringApplicationRegistration n = iter.next();
            if (now - n.timestamp > expire_msec) {
                iter.remove();
            }
        }
    }

    /*
     * Remove stale routes from queue
     */
    private void removeStaleRoutes(PriorityQueue<Route> routes, long now) {
        for (Iterator<Route> iter = routes.iterator(); iter.hasNext();) {
            Route r = iter.next();
            if (now - r.timestamp > expire_msec) {
                iter.remove();
            }
        }
    }

    /**
     * Get local apps and zero- and one-hop neighbors.
     * 
     * @param app2Match the application for which to find neighbors. If null, return all.
     * @return the set of neighbors with matching name spaces and excluding the app2Match.
     */
    public Set<IApplicationDescriptor> getNeighbors(IApplicationDescriptor app2Match) {
        Set<IApplicationDescriptor> apps = new HashSet<IApplicationDescriptor>();
        try {
            rwLock.readLock();
            findMatchingApps(localApps, app2Match, apps);
            findMatchingApps(zeroHopNeighbors, app2Match, apps);
            findMatchingApps(oneHopNeighbors, app2Match, apps);
        } finally {
            rwLock.readUnlock();
        }
        return apps;
    }

    private static void findMatchingApps(List<ExpiringApplicationRegistration> regList,
            IApplicationDescriptor app2Match, Set<IApplicationDescriptor> apps) {
        String namespace;
        if (app2Match != null)
            namespace = app2Match.getApplicationNamespace();
        else
            namespace = null;
        Iterator<ExpiringApplicationRegistration> iter = regList.iterator();
        while (iter.hasNext()) {
            ExpiringApplicationRegistration n = iter.next();
            IApplicationDescriptor appDesc = n.registration.getApplicationDescriptor();
            boolean doAdd;
            // With no app to match, every app counts; otherwise the app itself is excluded and
            // only its name space is kept.
            if (namespace == null)
                doAdd = apps.contains(appDesc) == false;
            else
                doAdd = namespace.equals(appDesc.getApplicationNamespace())
                        && app2Match.equals(appDesc) == false && apps.contains(appDesc) == false;
            if (doAdd)
                apps.add(appDesc);
        }
    }

    /**
     * Register an application
     * 
     * @param app Application descriptor
     * @param recvr URI of the notification receiver
     * @return a registration with global name space as the key and URI of notification instance as
     *         the contents.
     */
    public IApplicationRegistration registerApplication(IApplicationDescriptor app, URI recvr)
            throws DSMException {
        ApplicationRegistration appReg;
        try {
            appReg = new ApplicationRegistration(app, recvr);
        } catch (UnknownHostException e) {
            String msg = "Could not resolve host  in URI: " + recvr.toString();
            TopologyLogger.logger.severe(msg);
            throw new DSMException(msg, e);
        }
        ExpiringApplicationRegistration expAppReg = new ExpiringApplicationRegistration(appReg);
        try {
            rwLock.writeLock();
            localApps.add(expAppReg);
        } finally {
            rwLock.writeUnlock();
        }
        IApplicationDescriptor appDesc = appReg.getApplicationDescriptor();
        // Notify neighbors
        notifyNameSpacePopulationChange(appDesc);
        return appReg;
    }

    public void deregisterApplication(IApplicationRegistration appReg) {
        try {
            rwLock.writeLock();
            for (Iterator<ExpiringApplicationRegistration> iter = localApps.iterator(); iter
                    .hasNext();) {
                ExpiringApplicationRegistration ear = iter.next();
                // Removes every local entry equal to appReg, so duplicate registrations of the
                // same app all go at once.
                if (ear.registration.equals(appReg)) {
                    iter.remove();
                }
            }
        } finally {
            rwLock.writeUnlock();
        }
        notifyNameSpacePopulationChange(appReg.getApplicationDescriptor());
    }

    public IApplicationRegistration getRegistration(IApplicationDescriptor app) {
        // Get all the registrations matching the name space and find the specific registration
        Collection<IApplicationRegistration> regs = getRegistrations(app.getApplicationNamespace());
        Iterator<IApplicationRegistration> iter = regs.iterator();
        while (iter.hasNext()) {
            IApplicationRegistration reg = iter.next();
            if (reg.getApplicationDescriptor().equals(app))
                return reg;
        }
        return null;
    }

    public Collection<IApplicationRegistration> getRegistrations(String appNamespace) {
        return getRegistrations(appNamespace, -1, true);
    }

    /**
     * Get apps in targeted hops range.
     * 
     * @param appNamespace the name space to match, or null for no name space filtering
     * @param hops hop count to match, or negative for all
     * @param cleanAndNotify not used
     * @return A list of matching apps.
     */
    private Collection<IApplicationRegistration> getRegistrations(String appNamespace, int hops,
            boolean cleanAndNotify) {
        List<IApplicationRegistration> regs = new ArrayList<IApplicationRegistration>();
        try {
            rwLock.readLock();
            getRegistrations(regs, appNamespace, localApps);
            getRegistrations(regs, appNamespace, zeroHopNeighbors);
            // Hop count 0 covers local apps and same-host neighbors; 1 or more adds other-host
            // neighbors; negative adds every routed destination too.
            if (hops != 0)
                getRegistrations(regs, appNamespace, oneHopNeighbors);
            if (hops < 0)
                getRegistrations(regs, appNamespace, this.routes.keySet());
            else if (hops == 0)
                ; // skip - no routable registrations
            else
                getRoutableRegistrations(regs, appNamespace, hops);
        } finally {
            rwLock.readUnlock();
        }
        return regs;
    }

    /**
     * Get registrations that match the hops criteria
     * 
     * @param regs the regs to match with appNamespace and hops. hops must be >= 0, or this throws
     *        an IllegalArgumentException.
     * @param appNamespace name space to match, or null for no name space filtering
     * @param hops the hops count bounding from 0 to hops (inclusively)
     */
    private void getRoutableRegistrations(List<IApplicationRegistration> regs,
            String appNamespace, int hops) {
        if (hops < 0)
            throw new IllegalArgumentException("hops must be 0 or larger");
        try {
            // Reentrant read locking is needed here, since the caller already holds the read lock.
            rwLock.readLock();
            for (ExpiringApplicationRegistration reg : routes.keySet()) {
                IApplicationRegistration appReg = reg.registration;
                if (appNamespace != null && !appNamespace.equals(
                        appReg.getApplicationDescriptor().getApplicationNamespace()))
                    continue;
                PriorityQueue<Route> routeQueue = routes.get(reg);
                for (Route r : routeQueue) {
                    if (r.cost <= hops) {
                        // found it!
                        if (regs.contains(appReg))
                            continue;
                        regs.add(appReg);
                    }
                }
            }
        } finally {
            rwLock.readUnlock();
        }
    }

    private static void getRegistrations(List<IApplicationRegistration> regs,
            String appNamespace, Collection<ExpiringApplicationRegistration> expiringRegs) {
        for (Iterator<ExpiringApplicationRegistration> iter = expiringRegs.iterator(); iter
                .hasNext();) {
            ExpiringApplicationRegistration ear = iter.next();
            String namespace = ear.registration.getApplicationDescriptor().getApplicationNamespace();
            if ((appNamespace == null || appNamespace.equals(namespace))
                    && !regs.contains(ear.registration)) {
                regs.add(ear.registration);
            }
        }
    }

    /**
     * Clear all registrations and routing table information.
     */
    public void clear() {
        try {
            rwLock.writeLock();
            localApps.clear();
            zeroHopNeighbors.clear();
            oneHopNeighbors.clear();
            routes.clear();
        } finally {
            rwLock.writeUnlock();
        }
    }

    public IApplicationDescriptor getNextHop(IApplicationDescriptor src, IApplicationDescriptor dest) {
        IApplicationDescriptor next = null;
        removeStaleEntriesAndNotify();
        // A locally registered destination is its own next hop.
        if (isRegisteredLocally(dest))
            return dest;
        Set<IApplicationDescriptor> n = getNeighbors(src);
        if (n.contains(dest)) {
            // Destination is a direct neighbor
            next = dest;
        }
        if (next == null && !neighborsOnly) {
            try {
                rwLock.readLock();
                // Search for a route
                Iterator<ExpiringApplicationRegistration> iter = this.routes.keySet().iterator();
                // The result of this lookup is discarded.
                getRegistration(dest);
                while (iter.hasNext()) {
                    ExpiringApplicationRegistration ereg = iter.next();
                    if (ereg.registration.getApplicationDescriptor().equals(dest)) {
                        PriorityQueue<Route> routes = this.routes.get(ereg);
                        if (routes != null) {
                            try {
                                // The queue head is the cheapest route, so its next hop is
                                // returned.
                                Route r = routes.element();
                                if (r != null) {
                                    next = r.nextHop.getApplicationDescriptor();
                                }
                            } catch (NoSuchElementException e) {
                                // ignore - no routes
                            }
                        }
                    }
                }
            } finally {
                rwLock.readUnlock();
            }
        }
        return next;
    }

    private boolean isRegisteredLocally(IApplicationDescriptor dest) {
        try {
            // Called while putSharedTopologyInfo holds the write lock, so this read lock must be
            // granted to the thread that holds the write lock.
            rwLock.readLock();
            for (ExpiringApplicationRegistration ear : localApps) {
                if (ear.registration.getApplicationDescriptor().equals(dest))
                    return true;
            }
        } finally {
            rwLock.readUnlock();
        }
        return false;
    }

    /**
     * Get the reachable application set.
     * 
     * @param app If != null, then only apps in its name space are returned, excluding the app
     *        itself.
     * @return the set of reachable application descriptors
     */
    public Set<IApplicationDescriptor> getReachablePeers(IApplicationDescriptor app) {
        return getReachablePeers(app, -1);
    }

    public Set<IApplicationDescriptor> getReachablePeers(IApplicationDescriptor app, int hops) {
        return getReachablePeers(app, hops, true);
    }

    private Set<IApplicationDescriptor> getReachablePeers(IApplicationDescriptor app, int hops,
            boolean cleanAndNotify) {
        Set<IApplicationDescriptor> apps = new HashSet<IApplicationDescriptor>();
        Collection<IApplicationRegistration> regs = getRegistrations(app == null ? null : app
                .getApplicationNamespace(), hops, cleanAndNotify);
        Iterator<IApplicationRegistration> iter = regs.iterator();
        while (iter.hasNext()) {
            IApplicationRegistration reg = iter.next();
            if (app == null || reg.getApplicationDescriptor().equals(app) == false) {
                apps.add(reg.getApplicationDescriptor());
            }
        }
        return apps;
    }

    /**
     * Get the list of local application registrations.
     * 
     * @return the localApps
     */
    public List<IApplicationRegistration> getLocalApps() {
        try {
            rwLock.readLock();
            return fromExpiringApplicationRegistration(localApps);
        } finally {
            rwLock.readUnlock();
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.watson.dsm.util.AbstractKeyedListenerManager#callListener(java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object)
     */
    @Override
    protected void callListener(IPhysicalTopologyListener listener,
            IApplicationDescriptor dynamicCallbackData, IPhysicalTopology staticUserData,
            Object notifyData) {
        listener.membershipChanged(dynamicCallbackData, staticUserData);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        try {
            rwLock.readLock();
            sb.append("Local apps...");
            for (ExpiringApplicationRegistration reg : localApps) {
                sb.append("\n" + reg);
            }
            sb.append("\nZero hop neighbors...");
            for (ExpiringApplicationRegistration reg : zeroHopNeighbors) {
                sb.append("\n" + reg);
            }
            sb.append("\nOne hop neighbors...");
            for (ExpiringApplicationRegistration reg : oneHopNeighbors) {
                sb.append("\n" + reg);
            }
            sb.append("\nRoutes...");
            for (ExpiringApplicationRegistration ear : this.routes.keySet()) {
                PriorityQueue<Route> routes = this.routes.get(ear);
                Iterator<Route> riter = routes.iterator();
                while (riter.hasNext()) {
                    sb.append("Destination: " + ear.registration + ", route: ");
                    Route r = riter.next();
                    sb.append(r);
                    sb.append("\n");
                }
            }
        } finally {
            rwLock.readUnlock();
        }
        return sb.toString();
    }

    AtomicInteger startCount = new AtomicInteger();

    Thread cleanAndNotifyThread = null;

    private List<String> localHostAddresses;

    public void start() throws DSMException {
        TopologyLogger.logger.fine(new Object[] {
                getClass().getSimpleName() + " starting routing tables ",
                neighborsOnly ? "neighbors-only " : "global ", "mode"});
        // Only the first start creates the cleaning thread; later starts just raise the count that
        // stop must match.
        if (startCount.incrementAndGet() == 1) {
            cleanAndNotifyThread = new Thread(this, "Router Table: clean & notify");
            cleanAndNotifyThread.setDaemon(true);
            cleanAndNotifyThread.start();
            // Waits until the daemon thread is running so isStarted and the thread reference are
            // consistent when start returns.
            while (!cleanAndNotifyThread.isAlive()) {
                Thread.yield();
            }
        }
        if (localHostAddresses == null) {
            if (localInetAddresses != null) {
                localHostAddresses = getHostAddresses(localInetAddresses);
            }
            else {
                localHostAddresses = new ArrayList<String>();
                localHostAddresses.add(getHostAddress());
            }
        }
        TopologyLogger.logger.fine(getClass().getSimpleName() + " started");
    }

    private static List<String> getHostAddresses(List<InetAddress> addresses) {
        List<String> hostAddresses = new ArrayList<String>();
        for (InetAddress addr : addresses) {
            String host = addr.getHostAddress();
            hostAddresses.add(host);
        }
        return hostAddresses;
    }

    private String getHostAddress() throws DSMException {
        // Resolved once and cached in a static field shared by every instance.
        if (hostName == null) {
            try {
                hostName = HostAddress.getLocalIPAddress();
            } catch (UnknownHostException e) {
                throw new DSMException("Couldn't get local host name");
            }
        }
        return hostName;
    }

    public synchronized void stop() {
        if (isStarted()) {
            TopologyLogger.logger.fine(getClass().getSimpleName() + " stopping");
            // Only the last matching stop interrupts the thread, whose loop then ends because
            // isStarted turns false.
            if (startCount.decrementAndGet() == 0) {
                // last one out closes the door ...
                cleanAndNotifyThread.interrupt();
                cleanAndNotifyThread = null;
            }
            TopologyLogger.logger.fine(getClass().getSimpleName() + " stopped");
        }
    }

    public boolean isStarted() {
        if (startCount.get() > 0)
            return true;
        return false;
    }

    @Override
    public void run() {
        while (isStarted()) {
            // Do clean and notify
            removeStaleEntriesAndNotify();
            try {
                // recheck ten times per timeout period
                Thread.sleep(expire_msec / 10L);
            } catch (InterruptedException e) {
                // no-op
            }
        }
    }

    private void removeStaleEntriesAndNotify() {
        Set<IApplicationDescriptor> endApps = null;
        Set<IApplicationDescriptor> beginApps = null;

        // Get the reachable peers upon which to base removal notifications
        beginApps = getReachablePeers(null, -1, /*cleanAndNotify:*/false);
        // cull stale entries
        removeStaleEntries();
        // Now compare to see if there are any removals from active peers
        endApps = getReachablePeers(null, -1, false);

        // Only removals are reported here, since culling can never add peers.
        notifyPeerTopologyChange(beginApps, endApps, /*removesOnly:*/true);
    }

    /**
     * Set the expiration time (in milliseconds)
     * 
     * @param msec the new expire_msec
     */
    public void setExpirationMsec(int msec) {
        expire_msec = msec;
        // wake up clean & notify thread to pick up this change
        Thread thread = cleanAndNotifyThread;
        if (thread != null)
            thread.interrupt();
    }
}
