/*
 * Checked exception for startup failures of the categorizer-summarizer. It stores an optional root
 * Throwable in its own field, not as the standard cause, so getCause() stays null and callers must
 * read getRootException() instead.
 */
package com.ibm.watson.CatSum;

public class CategorizerSummarizerInitializationException extends Exception 
{
  // Exception objects containing another exception for root cause
  private Throwable mRootException;

	public CategorizerSummarizerInitializationException()
  {
    super();
    mRootException = null;
  }
  
	public CategorizerSummarizerInitializationException(String message, Throwable aRootException)
  {
    super(message);
    mRootException = aRootException;
  }

	/**
	 * The message stays null here, and only the root exception is kept.
	 */
	public CategorizerSummarizerInitializationException(Throwable aRootException)
  {
    super();
    mRootException = aRootException;
  }

	public CategorizerSummarizerInitializationException(String message)
  {
    super(message);
    mRootException = null;
  }

  public Throwable getRootException()
  {
    return mRootException;
  }
	
}
