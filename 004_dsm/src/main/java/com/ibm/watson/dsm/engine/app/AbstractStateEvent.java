/*
 * Monitor event that also carries a TupleState, fixed at construction and read through
 * getTupleState. Its constructor is protected, so only subclasses or code in this package can
 * create one.
 */
package com.ibm.watson.dsm.engine.app;

import com.ibm.watson.dsm.engine.TupleState;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.monitor.AbstractMonitorEvent;

public class AbstractStateEvent extends AbstractMonitorEvent {

	private static final long serialVersionUID = -6983313920350167480L;

	protected final TupleState tupleState;

	protected AbstractStateEvent(
			IApplicationDescriptor eventSource,
			String msg, TupleState state ) {
		super( eventSource, msg, false );
		this.tupleState = state;
	}

	public TupleState getTupleState() {
		return this.tupleState;
	}

}
