/*
 * Serializable shared data item exposing its owning application, its name and its typed
 * descriptor.
 */
package com.ibm.watson.dsm.platform;

import java.io.Serializable;

public interface ISharedData<DESC extends ISharedDataDescriptor> extends Serializable {

	public IApplicationDescriptor getApplication();

	public String getName();

	public DESC getDescriptor();
}
