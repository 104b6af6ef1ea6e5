package com.ibm.watson.dsm.platform;

import java.io.Serializable;

/**
 * Names are meant to be stable across instances so that peers holding the same kind of data can be
 * matched by name.
 */
public interface ISharedDataDescriptor extends Serializable {

	/**
	 * 
	 * @return The Application Descriptor on which the data being described is stored. This Application may not be local.
	 */
	IApplicationDescriptor getApplication();

	/**
	 * The name of the data storage unit. This name should be consistent across application instances such that two
	 * different instances storing a common type of data will use the same data name.
	 * 
	 * @return The friendly name of the bean descriptor.
	 */
	String getName();
}
