package com.ibm.watson.dsm.platform.topology;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;

import java.net.URI;
import java.util.Collection;

/**
 * Abstraction of the distributed registry for who is where across
 * the pile of processors making up the distributed platform.
 * 
 *  
 */
public interface IDistributedApplicationRegistry 
{
	/**
	 * Register &lt;appDesc, uri&gt; with the topology. It is the
	 * caller's responsibility to generate a valid (especially unique) uri that can
	 * be resolved in the environment.
	 * @throws DSMException 
	 */
	public Object register(IApplicationDescriptor appDesc, URI uri) throws DSMException;
	
	/**
	 * Return a copy of each of the Registrations among the registry.
	 * @param namespace
	 */
	public Collection<IApplicationRegistration> getRegistrations(String namespace);
	
	/**
	 * Remove the indicated registration, returning true if successful.
	 * @throws DSMException if the transaction fails
	 * @throws IllegalArgumentException if the key is invalid
	 */
	public boolean deregister(Object registrationKey) throws DSMException;
	
	/**
	 * Clear the complete accumulation of registered entries.
	 * @throws DSMException 
	 */
	public void clear() throws DSMException;
	
	/**
	 * Look up the appDesc and return the corresponding registration. Null
	 * means not found.
	 */
	public IApplicationRegistration lookup(IApplicationDescriptor appDesc);
	
	/**
	 * Start related functions, if any
	 * @throws DSMException
	 * @throws IllegalStateException if already started
	 */
	public void start() throws DSMException;
	
	/**
	 * Stop related functions, if any
	 * @throws DSMException
	 * @throws IllegalStateException if not started
	 */
	public void stop() throws DSMException;
	
	/**
	 * Return true if started
	 */
	public boolean isStarted();
}
