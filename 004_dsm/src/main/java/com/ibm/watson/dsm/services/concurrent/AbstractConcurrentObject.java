/*
 * Base for named concurrent objects, holding the name and the shared bean platform that subclasses
 * use to reach their peers.
 */
package com.ibm.watson.dsm.services.concurrent;

import com.ibm.watson.dsm.platform.beans.ISharedBeanPlatform;

public class AbstractConcurrentObject {
	protected ISharedBeanPlatform sharedBeanPlatform;
	protected String name;

	public AbstractConcurrentObject(String name, ISharedBeanPlatform platform) {
		this.name = name;
		this.sharedBeanPlatform = platform;
	}
}
