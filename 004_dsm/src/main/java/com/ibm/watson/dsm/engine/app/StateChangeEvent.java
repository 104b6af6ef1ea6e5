/*
 * Monitor event that hands its source application descriptor, message and TupleState to
 * AbstractStateEvent, adding only a fixed serialization id.
 */
package com.ibm.watson.dsm.engine.app;

import com.ibm.watson.dsm.engine.TupleState;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.monitor.IMonitorEvent;

public class StateChangeEvent extends AbstractStateEvent implements IMonitorEvent {

	private static final long serialVersionUID = 5643176259801853268L;

	public StateChangeEvent(IApplicationDescriptor eventSource, String msg, TupleState ts) {
		super(eventSource, msg, ts);
	}

}
