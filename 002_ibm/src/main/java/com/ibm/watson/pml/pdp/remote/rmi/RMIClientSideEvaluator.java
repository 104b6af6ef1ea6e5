/*
 * Client-side RMI proxy for the remote policy evaluator. connect installs a security manager if
 * none is set, finds the server's stub in an RMI registry under PDP_SERVER_NAME, and calls that
 * stub's connect. Every other method except isConnected passes its arguments straight to the stub
 * and returns its result. The host and port given at construction pick the registry, and connect
 * must run before any forwarding call.
 */
package com.ibm.watson.pml.pdp.remote.rmi;

import com.ibm.watson.pml.pdp.IEvaluationResultsCombiner;
import com.ibm.watson.pml.pdp.IPEPRegistration;
import com.ibm.watson.pml.pep.IPEPDescriptor;
import com.ibm.watson.pml.repository.IRepositoryEntryID;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
class RMIClientSideEvaluator
    implements IRMIPolicyEvaluator
{
    /**
     * Null until connect succeeds; until then every forwarding call other than isConnected throws
     * NullPointerException.
     */
    IRMIPolicyEvaluator remoteEvaluator;
    /**
     * Registry host; null selects the local host registry in connect, and the port is then not
     * used.
     */
    String host;
    /**
     * Registry port; with a non-null host, a value of zero or less makes LocateRegistry use the
     * default registry port.
     */
    int port;

    RMIClientSideEvaluator(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    @Override
    public boolean deregister(IRepositoryEntryID id)
        throws RemoteException
    {
        return remoteEvaluator.deregister(id);
    }

    @Override
    public boolean evaluate(IRepositoryEntryID id, HashMap instances)
        throws RemoteException
    {
        return remoteEvaluator.evaluate(id, instances);
    }

    @Override
    public boolean evaluate(IRepositoryEntryID pepID, List instances)
        throws RemoteException
    {
        return remoteEvaluator.evaluate(pepID, instances);
    }

    @Override
    public IRepositoryEntryID registerPEP(IPEPDescriptor pep,
                                          IEvaluationResultsCombiner combiner)
        throws RemoteException
    {
        return remoteEvaluator.registerPEP(pep, combiner);
    }

    @Override
    public IRepositoryEntryID registerPEP(IPEPDescriptor pep)
        throws RemoteException
    {
        return remoteEvaluator.registerPEP(pep);
    }

    @Override
    public void connect()
        throws RemoteException
    {
        // An already installed security manager is kept; otherwise the default one is installed
        // before any registry access.
        if (System.getSecurityManager() == null) {
            System.setSecurityManager(new SecurityManager());
        }
        try {
            String name = PDP_SERVER_NAME;
            Registry registry =
                    host == null ? LocateRegistry.getRegistry() : LocateRegistry
                            .getRegistry(host, port);
            // The field is set before the remote connect, so if that call fails the stub stays
            // assigned and isConnected will query the server.
            remoteEvaluator = (IRMIPolicyEvaluator) registry.lookup(name);
            remoteEvaluator.connect();
        }
        catch (Exception e) {
            // Any failure, including a missing binding or a stub of the wrong type, is printed and
            // rethrown as RemoteException with the cause attached.
            System.err.println("PDP  exception:");
            e.printStackTrace();
            throw new RemoteException("PDP connect failed", e);
        }
    }

    @Override
    public void disconnect()
        throws RemoteException
    {
        remoteEvaluator.disconnect();
    }

    @Override
    public boolean isConnected()
    {
        // Before connect nothing has been looked up, so this reports not connected instead of
        // forwarding.
        if (remoteEvaluator == null) {
            return false;
        }
        try {
            return remoteEvaluator.isConnected();
        }
        catch (RemoteException e) {
            // An unreachable server counts as disconnected rather than as an error.
            return false;
        }
    }

    @Override
    public boolean evaluate(int contextID, Map instances)
        throws RemoteException
    {
        return remoteEvaluator.evaluate(contextID, instances);
    }

    @Override
    public boolean evaluate(int contextID, List instances)
        throws RemoteException
    {
        return remoteEvaluator.evaluate(contextID, instances);
    }

    @Override
    public int beginEvaluations(IPEPRegistration pepReg)
        throws RemoteException
    {
        return remoteEvaluator.beginEvaluations(pepReg);
    }

    @Override
    public void endEvaluations(int contextID)
        throws RemoteException
    {
        remoteEvaluator.endEvaluations(contextID);
    }

}
