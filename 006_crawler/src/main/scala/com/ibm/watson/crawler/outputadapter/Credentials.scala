/*
 * Joins a username and password with a colon, either as plain text or as Base64 of its UTF-8
 * bytes.
 */
package com.ibm.watson.crawler.outputadapter

import java.nio.charset.StandardCharsets
import java.util.Base64

case class Credentials(username: String, password: String) {

  def toUrlParam: String = s"$username:$password"

  def authorizationHeaderValue: String = {
        // For example, username a and password b give the bytes of a:b, which encode to YTpi.
        val bytes = toUrlParam.getBytes(StandardCharsets.UTF_8)
    Base64.getEncoder.encodeToString(bytes)
  }
}
