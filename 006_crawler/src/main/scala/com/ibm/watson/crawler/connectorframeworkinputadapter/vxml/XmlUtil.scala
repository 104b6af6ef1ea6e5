/*
 * Finds nodes in a parsed XML tree by following a list of element names. The first name is
 * searched anywhere under the given node and must match exactly once. Each later name matches only
 * direct children, and every step except the last must match exactly one node. Failures throw
 * XmlUtilException, and full node dumps are logged only when fullNodeDebugging is on and debug
 * logging is enabled.
 */
package com.ibm.watson.crawler.connectorframeworkinputadapter.vxml

import com.ibm.watson.crawler.common.Logging

import scala.annotation.tailrec
import scala.collection.Seq
import scala.xml.{ Node, NodeSeq }

object XmlUtil extends Logging {
  var fullNodeDebugging = false

  def asNode(s: String): Node = scala.xml.XML.loadString(s)

  def atPathFrom(node: Node, p: Seq[String]): NodeSeq = atPathFrom(node, p.toList)

  def atPathFrom(node: Node, path: List[String]): NodeSeq = {

    //check root node.
    val root = node \\ path.head
    // Both zero matches and several matches anywhere in the subtree fail here.
    if (root.length != 1) {
      if (fullNodeDebugging) {
        if (Logger.isDebugEnabled) Logger.debug(s"${path.head} is not the root node.")
        if (Logger.isDebugEnabled) Logger.debug(printer.formatNodes(node))
      }
      throw new XmlUtilException(s"${path.head} is not the root node. Enable Debugging.full_node_debugging to see more.")
    }

    //check intermediate nodes.
    @tailrec
    def step(startNode: NodeSeq, pathElements: List[String]): NodeSeq = {
      if (startNode.length != 1) {
        if (fullNodeDebugging) {
          if (Logger.isDebugEnabled) Logger.debug(s"Each step of the path $path (except for the last step) must match exactly node within")
          if (Logger.isDebugEnabled) Logger.debug(printer.formatNodes(node))
        }
        throw new XmlUtilException(s"Each step of the path $path (except for the last step) must match exactly node within" +
          s"Enable Debugging.full_node_debugging to see more.")
      }
      val nodesFound = startNode.head \ pathElements.head
      val remainingPath = pathElements.tail
      if (remainingPath == Nil) nodesFound
      else step(nodesFound, remainingPath)
    }

    val results = {

      // A one-name path returns the single root match. For a, b, c, b must be the only b child of
      // a, and every c child of that b is returned.
      if (path.tail.isEmpty) root
      else
        step(root, path.tail)
    }
    results
  }

  def safeAttribute(n: Node, a: String): String = {
    val found = n \ a
    // A missing or repeated match yields an empty string instead of throwing.
    if (found.size == 1)
      found.head.text
    else
      ""
  }
}
