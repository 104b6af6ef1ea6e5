/*
 * State event that pairs the current tuple state, held by the parent class, with a separate input
 * state. Its package-private constructor lets only classes in this package create it.
 */
package com.ibm.watson.dsm.engine.app;

import com.ibm.watson.dsm.engine.TupleState;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.monitor.IMonitorEvent;

public class BeginRuleEvaluationEvent extends AbstractStateEvent implements IMonitorEvent {

	private static final long serialVersionUID = -232664223465863892L;

	protected final TupleState inputState;

	BeginRuleEvaluationEvent(
			IApplicationDescriptor eventSource,
			String msg,
			TupleState currentState,
			TupleState inputState) {
		super( eventSource, msg, currentState );
		this.inputState = inputState;
	}

	public TupleState getInputState() {
		return this.inputState;
	}
}
