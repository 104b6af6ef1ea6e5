/*
 * Checked exception for document processing failures. It keeps an optional root Throwable in a
 * package-visible field, and that field stays null when no root is passed.
 */
package com.ibm.watson.CatSum;

public class DocumentProcessingException extends Exception 
{
	// Exception objects containing another exception for root cause
  Throwable mRootException = null;

  public DocumentProcessingException()
  {
    super();
  }
  
  public DocumentProcessingException(String message)
  {
		super(message);
  }
  
  public DocumentProcessingException(Throwable aRootException)
  {
    super();
    mRootException = aRootException;
  }

  public DocumentProcessingException(String message, Throwable aRootException)
  {
		super(message);
    mRootException = aRootException;
  }
  
  public Throwable getRootException()
  {
    return mRootException;
  }
	
}
