/*
 * Declares writing of an attribute array to a byte stream or a character writer, with failures
 * reported as PMLException.
 */
package com.ibm.watson.pml.policy.template;

import com.ibm.watson.pml.PMLException;

import java.io.OutputStream;
import java.io.Writer;

/**
 * A generic <code>IAttribute</code> list spec writer.
 * 
 */
public interface IAttributeWriter
{
    public void write(OutputStream os, IAttribute[] attributes) throws PMLException;


    public void write(Writer writer, IAttribute[] attributes) throws PMLException;
}
