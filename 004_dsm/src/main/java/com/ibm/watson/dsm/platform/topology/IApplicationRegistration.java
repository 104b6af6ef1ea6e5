/*
 * One registry entry: the application descriptor, the URI it was registered with, and an IP
 * address. The interface extends Serializable, so every implementation must be serializable too.
 */
package com.ibm.watson.dsm.platform.topology;

import com.ibm.watson.dsm.platform.IApplicationDescriptor;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.URI;

public interface IApplicationRegistration extends Serializable
{
	public IApplicationDescriptor getApplicationDescriptor();
	public URI getURI();
	public InetAddress getIPAddress();
}
