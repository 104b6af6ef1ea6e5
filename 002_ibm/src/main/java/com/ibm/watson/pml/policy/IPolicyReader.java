package com.ibm.watson.pml.policy;

import com.ibm.watson.pml.PMLException;

import java.io.InputStream;
import java.io.Reader;

/**
 * A <code>IPolicyReader</code> can read one or more policies from an <code>InputStream</code>, and 
 * return an array of IPolicy objects.
 * 
 *
 */
public interface IPolicyReader {
	/**
	 * Reads policies from an <code>InputStream</code>
	 * 
	 */
	public IPolicy[] read(InputStream in) throws PMLException;
	
	/**
	 * Reads policies from an <code>InputStream</code>
	 * @deprecated use {@link #read(InputStream)}
	 */
	@Deprecated
	public IPolicy[] parse(InputStream in) throws PMLException;
	
	/**
	 * Reads policies from a <code>Reader</code>
	 * @param in <code>Reader</code>
	 * @return IPolicy array
	 * @deprecated use {@link #read(Reader)}
	 */
	@Deprecated
	public IPolicy[] parse(Reader in) throws PMLException;
	/** Reads policies from a {@link Reader}
     * @param reader from which to read policies
     * @return The policies being read
     * @throws PMLException
     */
    public IPolicy[] read(Reader reader) throws PMLException;
}
