/*
 * Exposes an expression condition to the data-condition framework by passing every IBeanCondition
 * call to a JEXLBeanCondition built from the expression text. A DSMException from parsing
 * propagates out of the constructor.
 */
package com.ibm.watson.dsm.platform.beans;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.AbstractDataCondition;
import com.ibm.watson.dsm.platform.beans.jexl.JEXLBeanCondition;

import java.util.List;

public class BeanExpressionCondition extends AbstractDataCondition<ISharedBeanDescriptor, ISharedBean, IBeanQuery, IBeanQueryResult>
	implements IBeanCondition {

	/**
	 * Does all parsing and evaluation; this class keeps no other state.
	 */
	protected final AbstractBeanExpressionCondition jexlCondition;
	
	public BeanExpressionCondition(String conditionExpression)
			throws DSMException {
		super();
		jexlCondition = new JEXLBeanCondition(conditionExpression);
	}
	
	@Override
	public boolean isSatisfied(List<ISharedBean> localData, List<IBeanQueryResult> remoteData) {
		return jexlCondition.isSatisfied(localData, remoteData);
	}

	@Override
	public boolean isAggregate() {
		return jexlCondition.isAggregate();
	}

	@Override
	public IBeanQuery getQuery() {
		return jexlCondition.getQuery();
	}
}
