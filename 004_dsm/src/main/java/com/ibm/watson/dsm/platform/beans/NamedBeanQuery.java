/*
 * Bean query that hands the given names to the generic named-data query.
 */
package com.ibm.watson.dsm.platform.beans;

import com.ibm.watson.dsm.platform.NamedDataQuery;

public class NamedBeanQuery extends NamedDataQuery<ISharedBeanDescriptor,ISharedBean> implements IBeanQuery {

	private static final long serialVersionUID = -3936311179585823264L;
	

	public NamedBeanQuery(String... names) {
		super(names);
	}

}
