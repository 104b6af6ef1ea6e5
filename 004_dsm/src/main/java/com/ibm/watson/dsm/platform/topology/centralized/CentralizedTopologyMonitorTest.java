/*
 * Runs the shared AbstractTopologyMonitorTest suite against CentralizedTopologyMonitor.
 * getPhysicalTopologyMonitor hands out monitors by call order: the first is the central monitor on
 * port 0, the second is non-central and points at the port the central monitor's receiver reports;
 * any later call returns null.
 */
package com.ibm.watson.dsm.platform.topology.centralized;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.topology.AbstractTopologyMonitorTest;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopologyMonitor;
import com.ibm.watson.dsm.platform.topology.physical.centralized.CentralizedTopologyMonitor;

import java.net.URI;

import org.junit.Before;

public class CentralizedTopologyMonitorTest extends AbstractTopologyMonitorTest {

	int counter;
	TestMonitor centralMonitor;

	private static class TestMonitor extends CentralizedTopologyMonitor implements IPhysicalTopologyMonitor {

		public TestMonitor(boolean isCentral, String centralIPAddr, int port, int heartBeatSeconds) {
			super(isCentral, centralIPAddr, port, heartBeatSeconds);
		}

		/**
		 * Starts the monitor if needed so the port comes from the receiver's transport target
		 * after start.
		 */
		public int getPort() throws DSMException {
			if (!isStarted())
				start();
			URI uri = receiver.getTransportTarget();
			return uri.getPort();
		}

		public int getMonitoringInterval() {
			// Scales the base interval by 1.5 and truncates; a base of 3 gives 4.5, returned as 4.
			return (int) (1.5 * super.getMonitoringInterval());
		}

	}

	@Before
	public void setup() {
		// Reset before each test so every test begins with a new central monitor.
		counter = 0;
		centralMonitor = null;
	}
	@Override
	protected IPhysicalTopologyMonitor getPhysicalTopologyMonitor() throws DSMException {
		int msecHeartbeat = 1;
		IPhysicalTopologyMonitor monitor = null;
		switch (counter) {
		case 0:
			centralMonitor = new TestMonitor(true, "localhost", 0, msecHeartbeat);
			monitor = centralMonitor;
			break;
		case 1:
			monitor = new TestMonitor(false, "localhost", centralMonitor.getPort(), msecHeartbeat);
			break;
		}
		counter++;
		return monitor;
	}
}
