import com.ibm.watson.pml.pdp.remote.rmi.RMIPolicyEvaluatorClient
import com.ibm.watson.pml.pdp.VotingCombiner
import com.ibm.watson.pml.pep.PEPDescriptor
import com.ibm.watson.pml.policy.*
def client = new RMIPolicyEvaluatorClient("127.0.0.1", 1099)
client.connect()
def pep = new PEPDescriptor("RemotePEP", PolicyTypeEnum.AUTHORIZATION, "sample", null, null,
    [new InstanceDescriptor("integer", Integer)] as IInstanceDescriptor[])
def reg = client.registerPEP(pep, new VotingCombiner(false))
(0..3).each { i -> println "integer=$i: " + client.evaluate(reg, [integer: i]) }
client.deregister(reg)
