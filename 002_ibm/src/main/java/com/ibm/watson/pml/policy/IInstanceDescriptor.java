package com.ibm.watson.pml.policy;

import java.io.Serializable;

/**
 * An object that identifies an instance that is referenced in a policy or policy set.  
 * <p>
 * All instances are identified by a key and the implementation class.  
 */
public interface IInstanceDescriptor extends Serializable {

    /** returns the class definiting the instance
     * @return
     * @throws ClassNotFoundException
     */
	public Class getInstanceClass() throws ClassNotFoundException;
	
	/** returns the fully qualified class name of the instance
	 * 
	 * @return
	 */
	public String getClassName();

	/** returns the instance name (key)
	 * 
	 * @return
	 */
	public String getInstanceName();

}
