/*
 * Answers reachability questions for a star topology. The candidates are the registrations in the
 * caller's namespace, kept when their IP address can be reached from this host. Local-host peers
 * count without a probe, except the caller itself. Every destination is its own next hop.
 */
package com.ibm.watson.dsm.platform.topology.physical.star;

import com.ibm.watson.dsm.DSMProperties;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.topology.IApplicationRegistration;
import com.ibm.watson.dsm.platform.topology.IDistributedApplicationRegistry;
import com.ibm.watson.dsm.platform.topology.IPhysicalTopology;
import com.ibm.watson.dsm.util.HostAddress;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class StarTopology extends DistributedApplicationRegistryProxy implements IPhysicalTopology {
	
	/**
	 * Both defaults are read once, when the class loads, from DSMProperties, falling back to 2000
	 * ms and 20 hops.
	 */
	public static final int DEFAULT_MSEC_TIMEOUT = DSMProperties.instance().getProperty("physical.topology.network.timeout", 2000);
	public static final int MAX_REACHABLE_HOPS = DSMProperties.instance().getProperty("physical.topology.network.maxhops", 20);

	protected int msecNetworkTimeout;
	
	protected StarTopology(IDistributedApplicationRegistry registry, int msecNetworkTimeout) {
		super(registry);
		// Rejects zero or negative values because the timeout is passed to InetAddress.isReachable
		// on every probe.
		if (msecNetworkTimeout <= 0) throw new RuntimeException("timeout value must be larger than 0");
		this.msecNetworkTimeout = msecNetworkTimeout;
	}
	
	public StarTopology(IDistributedApplicationRegistry registry) {
		this(registry, DEFAULT_MSEC_TIMEOUT);
	}

	public Set<IApplicationDescriptor> getNeighborPeers(IApplicationDescriptor app) {
		Collection<IApplicationRegistration> registrations = registry.getRegistrations(app.getApplicationNamespace());
		try {
			return getReachable(app, registrations, 1, msecNetworkTimeout);
		} catch (IOException e) {
			return new HashSet<IApplicationDescriptor>();
		}
	}

	public Set<IApplicationDescriptor> getReachablePeers(IApplicationDescriptor app) {
		Collection<IApplicationRegistration> registrations = registry.getRegistrations(app.getApplicationNamespace());
		try {
			return getReachable(app, registrations, MAX_REACHABLE_HOPS, msecNetworkTimeout);
		} catch (IOException e) {
			return new HashSet<IApplicationDescriptor>();
		}
	}

	private static Set<IApplicationDescriptor> getReachable(
			IApplicationDescriptor me,
			Collection<IApplicationRegistration> registrations, 
			int hops, int msecNetworkTimeout) throws IOException {

		Set<IApplicationDescriptor> reachable = new HashSet<IApplicationDescriptor>();
		InetAddress local = InetAddress.getByName(HostAddress.getLocalIPAddress());
		int localIntAddress = bytes2int(local.getAddress());
		NetworkInterface nif = NetworkInterface.getByInetAddress(local);
		
		Iterator<IApplicationRegistration> iter = registrations.iterator();
		while (iter.hasNext()) {
			IApplicationRegistration reg = iter.next();
			try {
				InetAddress ia = reg.getIPAddress();
				if (ia == null)
					continue;
				boolean isLocalAddress = (bytes2int(ia.getAddress()) == localIntAddress);
				// Same-host peers other than me are reachable without a probe, and the caller's
				// own registration drops out because its descriptor equals me. Remote peers are
				// probed with the given hop limit: 1 for neighbors and MAX_REACHABLE_HOPS for
				// reachable peers. A probe that throws skips only that registration.
				boolean isReachable = isLocalAddress && !me.equals(reg.getApplicationDescriptor())
									|| !isLocalAddress && ia.isReachable(nif, hops, msecNetworkTimeout);
				if (isReachable) 
					reachable.add(reg.getApplicationDescriptor());
			} catch (IOException e) {
				// it's all right if the address is unreachable
			}
		}
		return reachable;
	}

	private static int bytes2int(byte[] b) {
		// Packs the first four bytes big-endian, masking each one to stop sign extension; bytes 1,
		// 2, 3, 4 give 0x01020304.
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	public IApplicationDescriptor getNextHop(IApplicationDescriptor src, IApplicationDescriptor dest) {
		// in star topology, get next hop is simple because all messages are routed through a single hop
		return dest;
	}

	/**
	 * Delegates to the one-argument form, so the search always uses MAX_REACHABLE_HOPS whatever
	 * hops is.
	 */
	public Set<IApplicationDescriptor> getReachablePeers(IApplicationDescriptor app, int hops) {
		return getReachablePeers(app);
	}
}
