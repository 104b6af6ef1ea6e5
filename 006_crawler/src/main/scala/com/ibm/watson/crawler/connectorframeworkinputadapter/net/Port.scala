package com.ibm.watson.crawler.connectorframeworkinputadapter.net

import scala.language.implicitConversions

/**
 * As a value class, a port number is usually carried as a bare Int at runtime. No range check is
 * made here.
 */
class Port(val number: Int) extends AnyVal

object Port {
  def apply(number: Int = 0): Port = new Port(number)

  /**
   * Name-based extractor result: `val Port(n) = port` binds the number, and it converts to Int.
   */
  final class Extracted(val get: Int) extends AnyVal { def isEmpty: Boolean = false }
  implicit def extractedToInt(e: Extracted): Int = e.get

  def unapply(port: Port): Extracted = new Extracted(port.number)
}
