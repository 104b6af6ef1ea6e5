/*
 * Base for data conditions over the descriptor, data, query and result types; it reports each
 * condition as non-aggregate unless a subclass overrides isAggregate.
 */
package com.ibm.watson.dsm.platform;

public abstract class AbstractDataCondition
<
	DESC extends ISharedDataDescriptor,
	DATA extends ISharedData<DESC>,
	QUERY extends IDataQuery<DESC, DATA>,
	QUERYRESULT extends IQueryResult<DESC, DATA>
>
	implements IDataCondition<DESC, DATA, QUERY, QUERYRESULT>
{
	@Override
	public boolean isAggregate() {
		return false;
	}
}
