package com.ibm.watson.pml.policy.template;

import com.ibm.watson.pml.PMLException;

import java.io.InputStream;
import java.io.Reader;

/**
 * Builds attribute specifications from a character or byte source. How each format is parsed is
 * left to the implementation.
 */
public interface IAttributeReader
{
    /**
     * Read a set of attribute specifications from the source given by the
     * <code>InputStream</code> and create an array of <code>IAttribute</code>.
     * 
     * @param is
     *            the <code>InputStream</code> source
     * @return an array of <code>IAttribute</code>
     * @throws PMLException
     *             on any parse or formation exceptions
     */
    public IAttribute[] read(InputStream is) throws PMLException;


    /**
     * Read a set of attribute specifications from the source given by the
     * <code>Reader</code> and create an array of <code>IAttribute</code>.
     * 
     * @param reader
     *            the <code>Reader</code> source
     * @return an array of <code>IAttribute</code>
     * @throws PMLException
     *             on any parse or formation exceptions
     */
    public IAttribute[] read(Reader reader) throws PMLException;

}
