package com.ibm.watson.ModelCategorizer;

/**
 * Class to wrap an exception thrown during initialization, creating a more 
 * specific exception type. 
 */
public class CategorizerInitializationException extends Exception 
{
  // Wraps an exception thrown from the TCAS or other API classes.
  private Throwable mRootException;

  /**
   * Default constructor
   */
	public CategorizerInitializationException()
  {
    // Both the message and the root exception are null.
    super();
    mRootException = null;
  }
  
  /**
   * Constructor providing the message and the exception thrown from an
   * API class
   *
   * @param 	message 		Text associated with this exception
   * @param 	aRootException      The exception from the object thrown
   *
   */
	public CategorizerInitializationException(String message, Throwable aRootException)
  {
    super(message);
    mRootException = aRootException;
  }

  /**
   * Constructor providing the root exception thrown from an exception thrown 
   * from an
   * API class
   *
   * @param aRootException      The exception from the object thrown
   *
   */
	public CategorizerInitializationException(Throwable aRootException)
  {
    // No message is set, so getMessage returns null and the detail is only reachable through
    // getRootException.
    super();
    mRootException = aRootException;
  }

  /**
   * Constructor providing the message associated with this exception
   *
   * @param 	message 		Text associated with this exception
   *
   */
	public CategorizerInitializationException(String message)
  {
    super(message);
    mRootException = null;
  }

  /**
   * Accessor method to retrieve the root exception thrown from an 
   * internal API object method.
   *
   * @return The exception from the object thrown.
   *
   */
  public Throwable getRootException()
  {
    // Null for the default and message-only constructors. The cause is not passed to super, so it
    // is only available here.
    return mRootException;
  }
	
}
