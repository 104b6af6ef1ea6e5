/*
 * Remote interface shared by the RMI client and server; PDP_SERVER_NAME is the registry binding
 * name both of them use.
 */
package com.ibm.watson.pml.pdp.remote.rmi;

import com.ibm.watson.pml.pdp.remote.IRemotePolicyEvaluator;

import java.rmi.Remote;
import java.rmi.RemoteException;

interface IRMIPolicyEvaluator
    extends Remote, IRemotePolicyEvaluator<RemoteException>
{
    final static String PDP_SERVER_NAME = "PDPServer";
}
