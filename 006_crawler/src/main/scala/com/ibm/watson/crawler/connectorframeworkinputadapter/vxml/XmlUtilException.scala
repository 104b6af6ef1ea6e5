/*
 * Signals that an XmlUtil path lookup did not match as required.
 */
package com.ibm.watson.crawler.connectorframeworkinputadapter.vxml

class XmlUtilException(message: String) extends Exception(message)
