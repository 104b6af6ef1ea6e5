/*
 * Named concurrent object on a shared bean platform that holds an Integer value starting at zero.
 */
package com.ibm.watson.dsm.services.concurrent;

import com.ibm.watson.dsm.platform.beans.ISharedBeanPlatform;

public class DistributedAtomicInteger extends AbstractConcurrentObject {
	private Integer value = Integer.valueOf(0);

	public DistributedAtomicInteger(String name, ISharedBeanPlatform platform) {
		super(name, platform);
	}
}
