package com.ibm.watson.crawler.connectorframeworkinputadapter.net

/**
 * As a value class, a port number is usually carried as a bare Int at runtime. No range check is
 * made here.
 */
class Port(val number: Int) extends AnyVal
