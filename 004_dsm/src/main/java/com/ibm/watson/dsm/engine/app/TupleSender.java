package com.ibm.watson.dsm.engine.app;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.PeerInstanceSelector;
import com.ibm.watson.dsm.platform.messaging.IMessage;
import com.ibm.watson.dsm.platform.messaging.memory.MemoryMessageReceiver;
import com.ibm.watson.dsm.platform.tuples.ISharedTuplePlatform;
import com.ibm.watson.dsm.platform.tuples.ITupleSet;
import com.ibm.watson.dsm.platform.tuples.SharedTuplePlatform;
import com.ibm.watson.dsm.platform.tuples.TupleMessage;

import java.util.Collection;

/**
 * This class allows external applications to send tuples to a DSM Engine.
 *
 * TupleSender is not itself a DSM Engine. It allows external programs to
 * insert tuples into the Engine tuple store. For example tuples pertaining
 * to input, declaration or action predicates.
 *
 */
public class TupleSender {
    protected ISharedTuplePlatform platform;

    public TupleSender(String namespace, String instanceID)
    {
        IApplicationDescriptor appDesc = new ApplicationDescriptor(namespace, instanceID);
        // The platform is built with a memory message receiver and no other collaborators, so it
        // can send to peers but is not set up to act as an Engine itself.
        platform = new SharedTuplePlatform(appDesc, null, null, null, new MemoryMessageReceiver());
    }

    public void start() throws DSMException
    {
        platform.start();
    }

    public void stop() throws DSMException
    {
        platform.stop();
    }

    /**
     * Send insertions of the provided tuple set to the Engine with the given instance id.
     *
     * Note: waits up to the topology monitoring interval for an Engine with the
     * given instance id to appear before giving up.
     * @return false if no target DSM Engine is found
     */
    public boolean sendTupleInsert(String destinationID, ITupleSet... tuples) throws DSMException
    {
        String namespace = platform.getApplicationDescriptor().getApplicationNamespace();
        IApplicationDescriptor appDesc = new ApplicationDescriptor(namespace, destinationID);
        // Polling runs for one monitoring interval in steps of a tenth of it, capped at 1000 ms;
        // e.g. a 30000 ms interval gives 30 polls of 1000 ms, a 5000 ms interval gives 10 polls of
        // 500 ms.
        long msec = platform.getTopologyMonitor().getMonitoringInterval();
        // If the interval is under 10 ms, msec/10 is 0 and the loop never advances; if it is 0 or
        // less, the loop never runs and false is returned at once.
        long interval = Math.min(1000, msec/10);
        for (long t = 0; t < msec; t += interval) {
            // Find the peer with the given id
            PeerInstanceSelector s = new PeerInstanceSelector(new ApplicationDescriptor(namespace, destinationID));
            Collection<IApplicationDescriptor> regs = platform.getPeers(s);
            if (regs.size() > 0) {
                IMessage msg = new TupleMessage(tuples, null);
                // The message goes to the descriptor built from the namespace and destination id,
                // not to an entry returned by getPeers.
                platform.sendMessage(appDesc, msg);
                return true;
            }
            // An interrupt is swallowed and polling continues; the thread's interrupt flag is not
            // restored.
            try { Thread.sleep(interval); } catch (InterruptedException e) {}
        }
        return false;
    }

    public boolean isStarted()
    {
        return platform.isStarted();
    }

    public ISharedTuplePlatform getSharedTuplePlatform()
    {
        return platform;
    }
}
