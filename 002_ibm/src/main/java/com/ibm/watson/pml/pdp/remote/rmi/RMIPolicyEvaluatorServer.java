/*
 * Runs the policy evaluator as an RMI server. main takes the singleton decision point, wraps it in
 * this server, connects it, exports it on an anonymous port, and binds the stub in the local
 * registry under PDP_SERVER_NAME for clients to look up. Errors raised by the shared base class
 * surface as RemoteException through newException.
 */
package com.ibm.watson.pml.pdp.remote.rmi;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pdp.IPolicyDecisionPoint;
import com.ibm.watson.pml.pdp.SingletonDecisionPoint;
import com.ibm.watson.pml.pdp.remote.AbstractPolicyEvaluatorServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

public class RMIPolicyEvaluatorServer
    extends AbstractPolicyEvaluatorServer<RemoteException>
    implements IRMIPolicyEvaluator
{

    public RMIPolicyEvaluatorServer(IPolicyDecisionPoint pdp)
        throws PMLException
    {
        super(pdp);
    }

    public static void main(String[] args)
        throws RemoteException, PMLException
    {
        if (System.getSecurityManager() == null) {
            System.setSecurityManager(new SecurityManager());
        }
        IPolicyDecisionPoint pdp = SingletonDecisionPoint.instance();

        RMIPolicyEvaluatorServer engine = new RMIPolicyEvaluatorServer(pdp);
        engine.connect();

        String name = PDP_SERVER_NAME;
        // Port 0 picks any free port; the server socket factory binds to the loopback address, so
        // only clients on this host can open connections.
        IRMIPolicyEvaluator stub =
                (IRMIPolicyEvaluator) UnicastRemoteObject.exportObject(engine, 0, null,
                        port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress()));
        Registry registry = LocateRegistry.getRegistry();
        // rebind replaces any stub already bound under the same name.
        registry.rebind(name, stub);
        System.out.println(PDP_SERVER_NAME + " bound");
    }

    @Override
    protected RemoteException newException(String msg, Exception e)
    {
        return new RemoteException(msg, e);
    }

}
