/*
 * Reports data the platform began or stopped sharing. The flag chooses the status text "Shared" or
 * "Unshared", and the descriptors are listed in the text form.
 */
package com.ibm.watson.dsm.platform.monitor;

import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.ISharedDataDescriptor;

import java.util.Arrays;

/** Data the platform started (shared) or stopped (unshared) sharing. */
public class SharedDataEvent extends AbstractMonitorEvent {

	private static final long serialVersionUID = 2797460470000143615L;

	private final boolean shared;
	private final ISharedDataDescriptor[] descriptors;

	public SharedDataEvent(IApplicationDescriptor eventSource, boolean shared, ISharedDataDescriptor... descriptors) {
		// The status text follows the flag, and these events always count as system events.
		super(eventSource, shared ? "Shared" : "Unshared", true);
		this.shared = shared;
		// The varargs array is kept and returned as given. A caller that later changes it changes
		// what the event holds and reports.
		this.descriptors = descriptors;
	}

	public boolean isShared() {
		return shared;
	}

	public ISharedDataDescriptor[] getDescriptors() {
		return descriptors;
	}

	@Override
	public String toString() {
		return super.toString() + ": " + Arrays.toString(descriptors);
	}
}
