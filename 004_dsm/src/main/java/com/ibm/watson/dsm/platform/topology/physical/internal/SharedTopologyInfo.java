/*
 * Snapshot a node sends in one datagram: an id, its host addresses, its locally registered
 * applications and an optional list of routes. It is written whole with Java serialization and
 * read back under a class, depth and array-size filter. routes stays null until the first
 * addRoute, so readers of getRoutes must handle null.
 */
package com.ibm.watson.dsm.platform.topology.physical.internal;

import com.ibm.watson.dsm.platform.topology.IApplicationRegistration;
import com.ibm.watson.pml.util.ClassUtilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SharedTopologyInfo implements Serializable {

	private static final long serialVersionUID = 3372333049919655733L;
	
	final List<String> sourceHostAddresses;
	List<IApplicationRegistration> localApps=new ArrayList<IApplicationRegistration>();
	List<Route> routes=null;
	final String id;

	/**
	 * A packet holds only the platform's and the JDK's classes, and no array in it can have more
	 * elements than the largest datagram (65507) has bytes.
	 */
	private static final ObjectInputFilter PACKET_FILTER = ObjectInputFilter.Config.createFilter("maxdepth=20;maxarray=65507;com.ibm.watson.**;java.**;!*");

	@Override
	public String toString() {
		return new StringBuilder("source=").append(sourceHostAddresses).append(", localApps=").append(localApps).append(", routes=").append(routes).toString();
	}
	
	public SharedTopologyInfo(String id,List<String> localHostAddresses,List<IApplicationRegistration> localApps) {
		this.id=id;
		this.sourceHostAddresses=localHostAddresses;
		this.localApps=localApps;
	}

	public byte[] toPacketData() {
		try {
			return ClassUtilities.serialize(this);
		} catch (IOException e) {
			e.printStackTrace();
			// A serialization failure is printed and turned into a null return instead of an
			// exception.
			return null;
		}
		
	}

	public static SharedTopologyInfo fromPacketData(byte[] packetData,int length) throws IOException {
		// Only the first length bytes are read, so a receive buffer longer than the datagram is
		// accepted.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(packetData, 0, length))) {
			in.setObjectInputFilter(PACKET_FILTER);
			// The filter is set before readObject, so it applies to every object in the stream; a
			// root object of another type ends in ClassCastException.
			return (SharedTopologyInfo) in.readObject();
		} catch (ClassNotFoundException e) {
			// A missing class surfaces as IOException, the only checked exception
			// packetDataToObject declares.
			throw new IOException("Class not found",e);
		}
		
		
	}

	public List<IApplicationRegistration> getSourceApplicationNodes() {
		return this.localApps;
	}

	public List<Route> getRoutes() {
		return routes;
	}

	public void addRoute(Route route) {
		// The list is created on the first route, so a snapshot with no routes serializes routes
		// as null.
		if(routes==null) {
			routes=new ArrayList<Route>();
		}
		routes.add(route);
		
	}

}
