/*
 * Checked exception for an unrecognized language code, carrying only an optional message.
 */
package com.ibm.watson.CatSum;

public class InvalidLanguageCodeException extends Exception 
{
	public InvalidLanguageCodeException()
  {
    super();
  }
  
	public InvalidLanguageCodeException(String aMessage)
  {
    super(aMessage);
  }

}
