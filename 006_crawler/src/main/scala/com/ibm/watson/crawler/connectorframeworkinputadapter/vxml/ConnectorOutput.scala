package com.ibm.watson.crawler.connectorframeworkinputadapter.vxml

import javax.xml.parsers.SAXParserFactory

import scala.util.Try
import scala.xml.{Elem, Node, Text}

import com.ibm.watson.crawler.common.{IndexableUriId, Logging}
import com.ibm.watson.crawler.connectorframeworkinputadapter.net.XmlSocketMessage
import com.ibm.watson.crawler.connectorframeworkinputadapter.vxml.XmlUtil._

/**
  * Type-safe representation of the messages a connector sends
  */
sealed trait ConnectorOutput {
  val crawlUrl: Node
  private val UrlExtractor = new SingleNodeAt("crawl-url", "@url")
  private val ErrorExtractor = new SingleNodeAt("crawl-url", "@error")
  /**
    * Extracts the URL from a piece of Crawler output
    *
    * @return the URL contained within the crawl output
    */
  def getUrl(): Option[IndexableUriId] = UrlExtractor.unapply(crawlUrl).map(node => IndexableUriId(node.toString()))

  /**
   * Option guards against a null text, so a missing or unreadable error attribute gives None.
   */
  def getError: Option[String] = ErrorExtractor.unapply(crawlUrl).flatMap(node => Option(node.text))
}

/**
  * Output that completes a crawl-url sent to the connector
  */
trait NodeCompletionNotice extends ConnectorOutput

/**
  * Output that carries crawl-data to become an Indexable
  */
trait IndexableConnectorOutput extends ConnectorOutput

/**
  * A URL enqueued by the connector without a complete status
  */
case class ReEnqueue(crawlUrl: Node) extends ConnectorOutput

/**
  * A notice of completion whose crawl-url carries no crawl-data
  */
case class NoticeOfCompletion(crawlUrl: Node) extends NodeCompletionNotice

/**
  * A notice of completion whose crawl-url carries crawl-data
  */
case class NoticeOfCompletionWithCompleteVXML(crawlUrl: Node) extends NodeCompletionNotice with IndexableConnectorOutput

case class CompleteVXML(crawlUrl: Node) extends IndexableConnectorOutput

case class CrawlState(crawlUrl: Node) extends ConnectorOutput

case class CrawlExtenderStatus(crawlUrl: Node) extends ConnectorOutput

/**
  * The connector could not initialize and cannot proceed
  */
case class FatalConnectorError(crawlUrl: Node) extends NodeCompletionNotice

/**
  * A crawl-url that reports an error
  */
case class ConnectorNodeError(crawlUrl: Node) extends NodeCompletionNotice

/**
  * A crawl-pipeline message
  */
case class CrawlPipeline(crawlUrl: Node) extends ConnectorOutput

/**
  * Any unparseable or unmatched message
  */
case class FixMe(crawlUrl: Node, message: String, error: Option[Throwable] = None) extends ConnectorOutput

object ConnectorOutput extends Logging {

  /**
    * Called when an unmatched log message is found.
    *
    * @param root the unmatched log message
    * @return a failure log message
    */
  def FIXME_xml(root: Elem) = FixMe(root, s"Unsure how to handle \n${printer.formatNodes(root)}")

  /**
    * Called when a failure outside of log parsing (such as an ingestion failure) is found
    *
    * @param root the unhandled message
    * @return a failure log message
    */
  def FIXME_string(crawlUrl: Node, root: String, error: Option[Throwable] = None) =
    new FixMe(crawlUrl, s"Unsure how to handle \n$root", error)

  def safelyParse(xml: String): Try[Elem] = Try {
    // external entities and DTDs are not loaded
    val factory = SAXParserFactory.newInstance()
    factory.setNamespaceAware(false)
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    scala.xml.XML.withSAXParser(factory.newSAXParser()).loadString(xml)
  }

  def apply(message: XmlSocketMessage): ConnectorOutput = {
    val rawXml = message.content
    val root = safelyParse(rawXml).recoverWith {
      case e: Throwable => return FIXME_string(Text("Unparseable xml found."), rawXml, Option(e))
    }.get
    val CrawlUrlExtractor = new SingleNodeAt("crawl-extender-complete", "crawl-url")
    val CrawlStateExtractor = new SingleNodeAt("crawl-extender-complete", "crawl-state")
    val CrawlExtenderStatusExtractor = new SingleNodeAt("crawl-extender-status");
    val EnqueueUrlExtractor = new SingleNodeAt("crawl-extender-enqueue", "crawl-url")
    val CrawlPipelineExtractor = new SingleNodeAt("crawl-pipeline")
    root match {
      // Case order matters. The init-failure text is checked before the generic error case, and
      // any error is checked before the crawl-data cases, so an error crawl-url never becomes a
      // completion notice.
      case CrawlUrlExtractor(crawlUrl) if (crawlUrl \ "@error").nonEmpty &&
        safeAttribute(crawlUrl, "@error").contains("The connector could not initialize") =>
        new FatalConnectorError(crawlUrl)
      case CrawlUrlExtractor(crawlUrl) if (crawlUrl \ "@error").nonEmpty => new ConnectorNodeError(crawlUrl)
      case CrawlUrlExtractor(crawlUrl) if (crawlUrl \ "crawl-data").isEmpty =>
        new NoticeOfCompletion(crawlUrl)
      case CrawlUrlExtractor(crawlUrl) =>
        new NoticeOfCompletionWithCompleteVXML(crawlUrl)
      // A crawl-extender-complete is treated as crawl-state only when none of the crawl-url cases
      // matched.
      case CrawlStateExtractor(crawlState) =>
        new CrawlState(crawlState)
      case CrawlExtenderStatusExtractor(status) =>
        new CrawlExtenderStatus(status)
      // Only the exact status "complete" counts as finished; any other or absent status
      // re-enqueues the URL.
      case EnqueueUrlExtractor(crawlUrl) if safeAttribute(crawlUrl, "@status") == "complete" =>
        new CompleteVXML(crawlUrl)
      case EnqueueUrlExtractor(crawlUrl) =>
        new ReEnqueue(crawlUrl)
      case CrawlPipelineExtractor(profile) =>
        new CrawlPipeline(profile)
      case _ => FIXME_xml(root)
    }
  }
}
