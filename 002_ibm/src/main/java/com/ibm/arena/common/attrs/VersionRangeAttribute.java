/*
 * A RangeAttribute whose bounds are VersionString values, so "(1.2...2.0)" covers versions from
 * 1.2 through 2.0.
 */
package com.ibm.arena.common.attrs;

import com.ibm.arena.common.ArenaException;

public class VersionRangeAttribute extends RangeAttribute<VersionString>
{
	private static final long serialVersionUID = 4827462294716035539L;

	public VersionRangeAttribute()
	{
		super();
	}
	
	public VersionRangeAttribute(String name, VersionString minVersion, VersionString maxVersion)
	{
		super(name, minVersion,maxVersion);
	}

	public VersionRangeAttribute(String name,String value) throws ArenaException
	{
		super(name,value);
	}



	@Override
	protected VersionString boundToComparable(String bound)
	{
		bound = bound.trim();
		
		// Blank text means there is no bound, which lets "(...2.0)" leave the lower side open.
		if (bound.length() == 0)
			return null;
		
		return new VersionString(bound);
	}

	@Override
	protected String boundToString(VersionString bound)
	{
		return bound.toString();
	}
}
