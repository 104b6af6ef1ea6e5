package com.ibm.watson.ModelCategorizer;

/**
 * Class to encapsulate an exception thrown during document processing 
 * 
 *
 */
public class DocumentProcessingException extends Exception 
{
	// Exception objects containing another exception for root cause
  Exception mRootException = null;

  /**
   * Default constructor
   */
  public DocumentProcessingException()
  {
    // Both the message and the root exception stay null.
    super();
  }
  
  /**
   * Constructs an instance of this class passing the provided message
   * text
   *
   * @param 	message 	A string containing more detail on the 
   * reasons of this exception being thrown
   *
   */
  public DocumentProcessingException(String message)
  {
		super(message);
  }
  
  /**
   * Constructor taking a reference to the root exception, encapsulating
   * the original cause being reported and thrown.
   *
   * @param 	aRootException 		Object thrown by API-specific classes
   *
   */
  public DocumentProcessingException(Exception aRootException)
  {
    // No message is set, so getMessage returns null. Callers must read getRootException for
    // detail.
    super();
    mRootException = aRootException;
  }

  /**
   * Constructor taking a reference to the root exception, encapsulating
   * the original cause being reported and thrown.
   *
   * @param 	message 	    A string containing more detail on the 
   * reasons of this exception being thrown
   * @param 	aRootException 		Object thrown by API-specific classes
   *
   */
  public DocumentProcessingException(String message, Exception aRootException)
  {
		super(message);
    // The cause is held here only and is not passed to the Exception superclass.
    mRootException = aRootException;
  }
  
  /**
   * Accessor method to return the root exception encapsulated by this
   * class.
   *
   * @return A reference to the object thrown by API-specific classes.
   *
   */
  public Exception getRootException()
  {
    // Null for the default and message-only constructors. The field is typed Exception, so an
    // Error cannot be held as the cause.
    return mRootException;
  }
	
}
