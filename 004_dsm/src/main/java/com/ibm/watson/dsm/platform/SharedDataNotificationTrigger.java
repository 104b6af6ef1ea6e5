/*
 * Why a result is delivered: data updated, data removed, or a direct query.
 */
package com.ibm.watson.dsm.platform;

public enum SharedDataNotificationTrigger {
	Updated, Removed, DirectQuery
};
