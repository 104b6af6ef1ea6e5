// The Gaian database's part: a GaianOpinionManager for node <node ID> on <rules file>, whose
// INeighborProvider gives the <neighbour ID>s of the command line (on this machine); Enter stops it.
import com.ibm.watson.dsm.services.gaian.*
def neighbors = args.drop(2).collectEntries { [(it): "127.0.0.1"] }
def manager = new GaianOpinionManager(args[0], args[1], { neighbors } as INeighborProvider)
manager.start()
print "Opinion manager ${args[0]} started.  Press enter to terminate: "
System.in.read()
manager.stop()
