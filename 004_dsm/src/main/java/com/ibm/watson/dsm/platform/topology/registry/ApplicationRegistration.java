/*
 * Pairs an application descriptor with its receiving URI and caches the IP address of the URI's
 * host, mapping "localhost" to the machine's local IP. parseRegistration builds one from a
 * comma-separated line, and that line's IP field replaces the cached address.
 */
package com.ibm.watson.dsm.platform.topology.registry;

import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.topology.IApplicationRegistration;
import com.ibm.watson.dsm.util.HostAddress;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

public class ApplicationRegistration implements IApplicationRegistration {

	private static final long serialVersionUID = 1171008072752231841L;

	protected IApplicationDescriptor app;
	protected URI uri;
	
	/**
	 * Equality and hashing use only app and uri, so registrations that differ only in cached IP
	 * address are equal.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((app == null) ? 0 : app.hashCode());
		result = prime * result + ((uri == null) ? 0 : uri.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final ApplicationRegistration other = (ApplicationRegistration) obj;
		if (app == null) {
			if (other.app != null)
				return false;
		} else if (!app.equals(other.app))
			return false;
		if (uri == null) {
			if (other.uri != null)
				return false;
		} else if (!uri.equals(other.uri))
			return false;
		return true;
	}

	InetAddress ipAddress = null;
	
	public ApplicationRegistration(IApplicationDescriptor app, URI uri) throws UnknownHostException {
		this.app = app;
		this.uri = uri;
		ipAddress = getIPAddress(uri);
		String host = uri.getHost();
	}
	
	public IApplicationDescriptor getApplicationDescriptor() {
		return app;
	}

	/**
	 * Tries resolution again when no address is cached. On failure it prints the stack trace and
	 * returns null, which getReachable treats as a registration to skip.
	 */
	public InetAddress getIPAddress() {
		if (ipAddress != null)
			return ipAddress;
		else {			
			try {
				ipAddress = getIPAddress(uri);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			return ipAddress;
		}

	}
	private static InetAddress getIPAddress(URI uri) throws UnknownHostException {
		String ip = uri.getHost();	
		// A URI without a host yields null rather than an exception.
		if (ip == null)
			return null;
		if (ip.equalsIgnoreCase("localhost"))
			return InetAddress.getByName(HostAddress.getLocalIPAddress());
		else
			return InetAddress.getByName(ip);
	}
	public URI getURI() {
		return uri;
	}

	public static IApplicationRegistration parseRegistration(String line) throws URISyntaxException, UnknownHostException {
		String[] args = line.split(",");
		// Fields are namespace, instance ID, IP and URI. Fewer than four gives null, and any
		// fields after the fourth are ignored.
		if (args.length < 4) return null;
		IApplicationDescriptor appDesc = new ApplicationDescriptor(args[0].trim(), args[1].trim());
		String ipAddr = args[2].trim();
		InetAddress ia;
		if (ipAddr.equals("localhost")) // use a better way to check if this is a local address
			ia = InetAddress.getByName(HostAddress.getLocalIPAddress());
		else 
			ia = InetAddress.getByName(ipAddr);
		
		URI uri = new URI(args[3].trim());
		ApplicationRegistration reg = new ApplicationRegistration(appDesc, uri);
		// Overwrites the address the constructor resolved, so the listed IP wins. The URI's host
		// must still resolve, or construction throws.
		reg.ipAddress = ia;
		return reg;
	}
	
	public String toString() {
		return app.toString() + ", uri:" + uri.toString() + ", ip:" + ipAddress;
	}
}
