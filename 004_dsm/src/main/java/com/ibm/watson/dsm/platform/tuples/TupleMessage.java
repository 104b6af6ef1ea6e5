/*
 * Carries tuple sets that were added and removed, as two arrays; either array may be null, and
 * each field is set only once, at construction.
 */
package com.ibm.watson.dsm.platform.tuples;

import com.ibm.watson.dsm.platform.messaging.IMessage;

/**
 * Specialist message for containing only ITupleSet objects
 */
public class TupleMessage implements IMessage {
	private static final long serialVersionUID = -3904276390116047619L;

	public final ITupleSet[] added;
	public final ITupleSet[] removed;

	public TupleMessage(ITupleSet[] added, ITupleSet[] removed) {
		this.added = added;
		this.removed = removed;
	}

	/**
	 * A null argument gives a null array, not an empty one.
	 */
	public TupleMessage(ITupleSet added, ITupleSet removed) {
		this.added = (added != null) ? new ITupleSet[] { added } : null;
		this.removed = (removed != null) ? new ITupleSet[] { removed } : null;
	}
}
