/*
 * Builds a JVM system-property flag of the form -Dname=value.
 */
package com.ibm.watson.crawler.connectorframeworkinputadapter.configs

object JavaProperty {
  def apply(name: String, value: String): JavaProperty = {
    // Example: name "x" and value "1" give -Dx=1.
    s"""-D${name}=${value}"""
  }
}
