/*
 * Narrows the shared data descriptor to beans and adds no members.
 */
package com.ibm.watson.dsm.platform.beans;

import com.ibm.watson.dsm.platform.ISharedDataDescriptor;

public interface ISharedBeanDescriptor extends ISharedDataDescriptor {

}
