package com.ibm.watson.crawler.connectorframeworkinputadapter.vxml

import scala.collection.Seq
import scala.util.control.Exception
import scala.xml.Node

  // XmlUtil Extractor: this class only exists to give us an unapply method
  // constructor parameter is path to token
  case class SingleNodeAt(p: Seq[String]) {
    def this(first: String, rest: String*) = this(first +: rest)

    /**
     * None unless the path resolves to exactly one node; only XmlUtilException is swallowed.
     */
    def unapply(node: Node): Option[Node] = {
      var found: Option[Node] = None

      Exception.ignoring(classOf[XmlUtilException]) {
        val ns = XmlUtil.atPathFrom(node, p.toList)
        if (ns.length == 1)
          found = Some(ns.head)
      }
      found
    }
  }
