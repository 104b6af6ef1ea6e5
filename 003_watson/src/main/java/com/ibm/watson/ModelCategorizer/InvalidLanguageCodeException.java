package com.ibm.watson.ModelCategorizer;

/**
 * 
 *
 * This class maps Invalid Language Code Exceptions to a more specific 
 * exception object. 
 */
public class InvalidLanguageCodeException extends Exception 
{
  /** 
    * Default constructor for the class.
    */
	public InvalidLanguageCodeException()
  {
    super();
  }
  
  /** 
    * Constructor for the class passing the String description of the
    * cause of this exception.
    *
    * @param  aMessage     String describing the reason for the 
    * exception being thrown.
    */
	public InvalidLanguageCodeException(String aMessage)
  {
    // Categorizer fills this with the message of the CatSum InvalidLanguageCodeException. The
    // CatSum exception object itself is not kept.
    super(aMessage);
  }
	
}
