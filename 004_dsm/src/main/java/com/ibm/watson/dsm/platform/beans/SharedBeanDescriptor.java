/*
 * Bean descriptor that identifies a bean by its application descriptor and name, passing both to
 * the shared data descriptor.
 */
package com.ibm.watson.dsm.platform.beans;

import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.SharedDataDescriptor;

public class SharedBeanDescriptor extends SharedDataDescriptor implements ISharedBeanDescriptor {

	private static final long serialVersionUID = 8093005089484040691L;

	public SharedBeanDescriptor(IApplicationDescriptor appDesc, String name) {
		super(appDesc,name);
	}	
	
	
}
