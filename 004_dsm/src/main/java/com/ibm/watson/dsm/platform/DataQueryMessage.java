/*
 * Carries a data query request between peers, tagged with one of three operations. Each public
 * constructor fixes the operation. A UUID plus a query makes a subscription with a caller-given
 * lease. A bare query makes a one-shot request with a null UUID. A bare UUID cancels a
 * subscription and carries no query. An atomic counter on each message numbers its responses.
 */
package com.ibm.watson.dsm.platform;

import com.ibm.watson.dsm.platform.messaging.IMessage;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class DataQueryMessage<DESC extends ISharedDataDescriptor, DATA extends ISharedData<DESC>, QUERY extends IDataQuery<DESC, DATA>>
		extends KeyedMessage implements IMessage {
	private static final long serialVersionUID = -4453903234556270302L;
	/**
	 * Lease in milliseconds for the one-shot and cancel constructors: 30 × 1000 = 30,000 ms.
	 */
	public static final int DEFAULT_LEASE_MSEC = 30 * 1000; 

	public static enum DataQueryMessageType { OneShotQuery, CreateSubscription, CancelSubscription };
	protected IDataQuery<DESC, DATA> query;
	protected final DataQueryMessageType messageType;

	public IDataQuery<DESC, DATA> getQuery() {
		return query;
	}

	public DataQueryMessageType getMessageType() {
		return messageType;
	}

	private AtomicInteger responseCount = new AtomicInteger(0);
	protected final int msecLease;

	DataQueryMessage(DataQueryMessageType op, UUID uuid, IDataQuery<DESC, DATA> query, int msecLease) {
		super(uuid);
		this.messageType = op;
		this.query = query;
		this.msecLease = msecLease;
	}

	public DataQueryMessage(UUID uuid, QUERY query, int msecLease) {
		this(DataQueryMessageType.CreateSubscription, uuid, query, msecLease);
	}

	public DataQueryMessage(QUERY query) {
		this(DataQueryMessageType.OneShotQuery, null, query, DEFAULT_LEASE_MSEC);
	}

	public DataQueryMessage(UUID uuid) {
		this(DataQueryMessageType.CancelSubscription, uuid, null, DEFAULT_LEASE_MSEC);
	}

	/**
	 * Returns the count before adding one, so successive calls yield 0, 1, 2; being atomic, the
	 * numbers stay distinct across threads.
	 */
	public int incrementResponseCount() {
		return responseCount.getAndAdd(1);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ": uuid/resp#=" + uuid + "/" + responseCount + ", type=" + messageType
				+ ", data=" + query;
	}
}
