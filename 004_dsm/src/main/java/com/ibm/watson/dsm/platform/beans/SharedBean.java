/*
 * Pairs a bean descriptor with a serializable payload. The descriptor goes to the base class, and
 * getName in toString reads it from there. The payload reference is final, and toString prints
 * both the name and the value.
 */
package com.ibm.watson.dsm.platform.beans;

import com.ibm.watson.dsm.platform.AbstractSharedData;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;

import java.io.Serializable;

public class SharedBean extends AbstractSharedData<ISharedBeanDescriptor> implements ISharedBean {

	private static final long serialVersionUID = -1679416228847504401L;
	protected final Serializable bean;
	
	/**
	 * Builds the descriptor from the application and the name, then delegates to the descriptor
	 * form.
	 */
	public SharedBean(IApplicationDescriptor desc, String name, Serializable data) {
		this(new SharedBeanDescriptor(desc,name), data);
	}
	
	public SharedBean(ISharedBeanDescriptor desc, Serializable data) {
		super(desc);
		this.bean = data;
	}

	@Override
	public Serializable getBean() {
		return bean;
	}
	
	@Override
	public String toString() {
		// A null payload is shown as "null".
		return new StringBuilder().append("Bean: name=").append(this.getName()).append(" value=").append(bean).toString();
	}
	
}
