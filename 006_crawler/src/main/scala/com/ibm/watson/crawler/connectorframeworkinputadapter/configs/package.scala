/*
 * Declares plain String type aliases for property names and string-to-string property maps in
 * configs.
 */
package com.ibm.watson.crawler.connectorframeworkinputadapter

package object configs {

  type JavaProperty = String
  type JavaPropertyMap = Map[String, String]

}
