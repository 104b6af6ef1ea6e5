/*
 * A dotted version number stored as integers and compared numerically part by part, so 1.10 sorts
 * after 1.9.
 */
package com.ibm.arena.common.attrs;

import java.io.Serializable;
import java.util.Arrays;

public class VersionString implements Comparable<VersionString>, Serializable
{
	// cached string form, built lazily by toString()
	protected transient String versionString = null;

	/**
	 * The parsed parts, most significant first; they are set only in the constructor.
	 */
	private int[] versionNumbers;

	public VersionString(String version) throws NumberFormatException
	{
		// split drops trailing empty parts, so "1.2." holds two numbers, while a leading dot gives
		// a zero first part, as in ".5", which becomes 0.5. A non-numeric part makes the
		// constructor throw.
		String[] versions = version.split("\\.");
		versionNumbers = new int[versions.length];

		for (int i = 0; i < versions.length; i++)
		{
			String t = versions[i].trim();

			if (t.length() != 0) // empty members count as zero
				versionNumbers[i] = Integer.valueOf(t); // throws NumberFormatException
			else
				versionNumbers[i] = 0;
		}
	}

	@Override
	public int compareTo(VersionString cmp)
	{
		int cmpVersions = cmp.versionNumbers.length;
		int thisVersions = versionNumbers.length;

		// numbers are compared one by one; missing trailing numbers
		// count as zero, so 2.17 compares equal to 2.17.0
		int count = Math.max(cmpVersions, thisVersions);
		for (int i = 0; i < count; i++)
		{
			int thisNumber = (i < thisVersions) ? versionNumbers[i] : 0;
			int cmpNumber = (i < cmpVersions) ? cmp.versionNumbers[i] : 0;
			if (thisNumber != cmpNumber)
				return (thisNumber < cmpNumber) ? -1 : 1;
		}
		
		return 0;
	}

	public String toString()
	{
		// The text is rebuilt from the numbers, so the spacing and leading zeros of the input are
		// lost: " 01. 2" prints as "1.2".
		if (versionString == null)
		{
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < versionNumbers.length; i++)
			{
				if (i != 0)
					sb.append('.');
				
				sb.append(versionNumbers[i]);
			}
			
			versionString = sb.toString();
		}
		
		return versionString;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(versionNumbers);
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		VersionString other = (VersionString) obj;
		// The arrays must match exactly, so 2.17 and 2.17.0 are not equal even though compareTo
		// returns 0 for them.
		if (!Arrays.equals(versionNumbers, other.versionNumbers))
			return false;
		return true;
	}

	
	

}
