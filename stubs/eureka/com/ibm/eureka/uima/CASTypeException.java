// Stand-in for the Eureka categorizer's com.ibm.eureka.uima.CASTypeException (outside code nobody
// serves): the CAS holds no index (or type) of the name asked for.
package com.ibm.eureka.uima;

public class CASTypeException extends Exception {
  public CASTypeException(String aMessage) {
    super(aMessage);
  }
}
