/*
 * Public policy evaluator client that talks to the RMI server through an RMIClientSideEvaluator; a
 * null host means the local registry and port 0 the default registry port.
 */
package com.ibm.watson.pml.pdp.remote.rmi;

import com.ibm.watson.pml.pdp.IPolicyEvaluator;
import com.ibm.watson.pml.pdp.remote.RemotePolicyEvaluatorClient;

public class RMIPolicyEvaluatorClient
    extends RemotePolicyEvaluatorClient
    implements IPolicyEvaluator
{
    public RMIPolicyEvaluatorClient(String host, int port)
    {
        super(new RMIClientSideEvaluator(host, port));
    }

    public RMIPolicyEvaluatorClient(String host)
    {
        this(host, 0);
    }

    public RMIPolicyEvaluatorClient()
    {
        this(null, 0);
    }
}
