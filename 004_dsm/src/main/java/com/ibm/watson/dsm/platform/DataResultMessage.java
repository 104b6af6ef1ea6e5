/*
 * Returns query results to a requester, keyed by the UUID of the query it answers. The result list
 * is copied into an Object array at construction and rebuilt as a fresh typed list on each read. A
 * response number, a result type and a notification trigger travel with the data.
 */
package com.ibm.watson.dsm.platform;

import com.ibm.watson.dsm.platform.messaging.IMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class DataResultMessage<DESC extends ISharedDataDescriptor, DATA extends ISharedData<DESC>> extends KeyedMessage implements IMessage {
	private static final long serialVersionUID = 3465081439369726919L;

	enum DataResultType { OneShotResult, SubscriptionResult};
	
	/**
	 * Held as Object[] because a generic DATA array cannot be created; getApplicationData casts
	 * each element back unchecked.
	 */
	protected final Object[] applicationData;

	@SuppressWarnings("unchecked")
	public List<DATA> getApplicationData() {
		final List<DATA> l = new ArrayList<DATA>(applicationData.length);
		for (int i = 0; i < applicationData.length; i++) {
			l.add((DATA)applicationData[i]);
		}
		return l;
	}
	
	protected final int responseNumber;
	protected final DataResultType type;
	private SharedDataNotificationTrigger dataStatus;
	
	public DataResultType getType() {
		return type;
	}

	public DataResultMessage(DataResultType type, UUID uuid, int responseNumber, SharedDataNotificationTrigger dataStatus, List<DATA> data) {
		super(uuid);
		this.type = type;
		this.responseNumber = responseNumber;
		this.dataStatus = dataStatus;
		
		// A null list becomes an empty array, so getApplicationData then returns an empty list.
		if (data == null) {
			applicationData = new Object[0];
		} else {
			applicationData = new Object[data.size()];
			// The array is sized exactly to the list, so toArray fills it in place; later changes
			// to the caller's list are not seen here.
			data.toArray(applicationData);
		}
	}

	public SharedDataNotificationTrigger getNotificationTrigger() {
		return dataStatus;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ": uuid/resp#=" + uuid + "/" + responseNumber + ", type=" + type + ", data=" + Arrays.toString(applicationData);
	}
}
