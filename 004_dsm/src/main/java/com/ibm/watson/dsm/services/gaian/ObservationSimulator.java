package com.ibm.watson.dsm.services.gaian;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.engine.app.TupleSender;
import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.topology.IApplicationRegistration;
import com.ibm.watson.dsm.platform.topology.TopologyRelationship;
import com.ibm.watson.dsm.platform.tuples.ITupleSet;
import com.ibm.watson.pml.util.CommandArgs;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A tool for sending observations and resets to Gaian nodes over the network.
 */
public class ObservationSimulator {

	private TupleSender sender;

	public ObservationSimulator() {
		sender = new TupleSender("GaianOpinionMonitor", ObservationSimulator.class.getSimpleName());
	}

	/**
	 * Simulate an opinion by one entity on another entity.
	 * @param observingNodeID a valid ID (e.g. SHA key) for a Gaian node.
	 * @param observedNodeID a nonsense ID, perhaps for a fictitious or unjoinable node.
	 * @param score [0, 1] where 0 implies worse quality, 1 implies best quality.
	 * @return true if the records have been sent to the observing node.
	 * @throws DSMException 
	 */
	public boolean simulateObservation(String observingNodeID, String observedNodeID, double score) throws DSMException
	{
		if (!sender.isStarted())
		{
			sender.start();
			// Gives the sender time to come up after start; an interrupt just cuts the wait short.
			try { Thread.sleep(5000); } catch (InterruptedException e) { }
		}
		ITupleSet tset = GaianOpinionManager.createObservation(observingNodeID, observedNodeID, score);
		return sender.sendTupleInsert(observingNodeID, tset);	
	}

	public void resetObservations(String... observingNodeIDs) throws DSMException {

		if (!sender.isStarted())
		{
			sender.start();
			try { Thread.sleep(5000); } catch (InterruptedException e) { }
		}

		/* Which unique IDs to which to deliver the reset. */
		Collection<IApplicationDescriptor> nodes;
		// Null means broadcast to every reachable peer; an empty array sends to no one.
		if (observingNodeIDs != null) {
			nodes = new ArrayList<IApplicationDescriptor>();
			for (String id : observingNodeIDs) {
				ApplicationDescriptor ad = new ApplicationDescriptor("GaianOpinionMonitor", id);
				nodes.add(ad);
			}
		} else {
			nodes = sender.getSharedTuplePlatform().getPeers(TopologyRelationship.Reachable);
		}

		/* Send resets to each node, using the resetter's ID. */
		for (IApplicationDescriptor appDesc : nodes) {
			// Every reset carries the sender's own instance ID, not the target's.
			ITupleSet tset = GaianOpinionManager.createReset(sender.getSharedTuplePlatform().getApplicationDescriptor().getInstanceID());
			sender.sendTupleInsert(appDesc.getInstanceID(), tset);	
		}
	}

	@Override
	public void finalize() {
		try {
			sender.stop();
		} catch (DSMException e) {	}
	}

	// ==============================================================================================================
	// ======= Command Line Tool ====================================================================================
	// ==============================================================================================================

	/**
	 * format is sim <observer> <target> <score>.
	 * format is sim --reset <node...>
	 * @throws DSMException 
	 */
	public static void main(String[] args) throws DSMException {
		CommandArgs cmdargs = new CommandArgs(args);
		ObservationSimulator sim = new ObservationSimulator();

		// The sender is started here so the methods below skip their own start and wait; it is
		// stopped even if sending throws.
		sim.sender.start();
		try {
			if (cmdargs.getFlag("reset")) {
				mainSendReset(sim, cmdargs.getArgs());

			} else {
				// Passes the raw args, so the observer, target and score must be the first three
				// tokens.
				mainSendObservation(sim, args);

			}
		}
		finally {
			sim.sender.stop();
		}
	}

	public static void mainSendReset(ObservationSimulator sim, String[] args) throws DSMException {
		System.out.print("Resetting obervations on: ");
		if (args == null || args.length == 0) {
			// Null, not empty, makes resetObservations broadcast to all reachable peers.
			args = null;
			System.out.print("all nodes");
			/* We won't see any peers at first, so give them some chance to be discovered before sending the reset. */
			try { Thread.sleep(5000); } catch (InterruptedException e) {  }

		} else {

			for (String value : args) {
				System.out.print(value);
			}
		}
		System.out.println("");

		sim.resetObservations(args == null ? null : args);
	}

	public static void mainSendObservation(ObservationSimulator sim, String[] args) throws DSMException {

		String observer = args[0];
		String observed = args[1];
		// A non-numeric score throws NumberFormatException; fewer than three args throw
		// ArrayIndexOutOfBoundsException.
		double score = Double.parseDouble(args[2]);

		boolean success = sim.simulateObservation(observer, observed, score);
		if (!success) {
			/* Failed to reach the destination. */
			System.out.println("Could not contact " + observer);
			// A null namespace is passed to list registrations, to help find a reachable observer
			// ID.
			Collection<IApplicationRegistration> regs = sim.sender.getSharedTuplePlatform().getTopologyMonitor().getRegistrations(null);
			System.out.println("Available registrations...");
			for (IApplicationRegistration r : regs) {
				System.out.println(r.getApplicationDescriptor() + " : " + r.getURI() + " : " + r.getIPAddress());
			}
			return;
		}
		System.out.println("Sent observation by '" + observer + "' of '" + observed + "' with score " + score);
	}
}
