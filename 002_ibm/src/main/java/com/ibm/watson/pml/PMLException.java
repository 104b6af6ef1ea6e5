package com.ibm.watson.pml;

import com.ibm.watson.pml.util.LibraryInitializer;

/**
 * General checked exception thrown by the PML components.
 * It can be extended or further used to create more specific exceptions.
 */
public class PMLException extends Exception
{
  /**
   * Runs once when the class is first loaded, so the library is initialized before any PML
   * component can throw this exception.
   */
  static
  {
    //Make sure that everything is initialized properly...
    LibraryInitializer.Initialize();
  }

	private static final long serialVersionUID = 7354246891761164604L;

	public PMLException(String msg)
  {
    super(msg);
  }
  
  /**
   * Keeps the given exception as the cause, so its stack trace is reported along with this one.
   */
  public PMLException(String msg, Exception e)
  {
    super(msg,e);
  }
  
}
