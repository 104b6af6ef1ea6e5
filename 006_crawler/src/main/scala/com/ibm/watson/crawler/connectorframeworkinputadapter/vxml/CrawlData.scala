package com.ibm.watson.crawler.connectorframeworkinputadapter.vxml

import com.ibm.watson.crawler.common._
import scala.xml._

object CrawlData extends Logging {
  private def extractCrawlDatas(uniqueId: String, crawlDataNode: Node): IndexablePart = {
    val crawlDataAcl = XmlUtil.safeAttribute(crawlDataNode, "@acl")
    val crawlDataVseKeyNormalized = XmlUtil.safeAttribute(crawlDataNode, "@vse-key-normalized")

    val vseKey = XmlUtil.safeAttribute(crawlDataNode, "@vse-key")

    def crawlDataVseKey() = {
      if (vseKey.isEmpty) {
        val crawlDataUrl = XmlUtil.safeAttribute(crawlDataNode, "@url")
        if (crawlDataUrl.isEmpty)
          uniqueId
        else
          crawlDataUrl
      } else {
        vseKey
      }
    }

    val crawlDataEncoding = XmlUtil.safeAttribute(crawlDataNode, "@encoding")
    val crawlDataContentType = XmlUtil.safeAttribute(crawlDataNode, "@content-type")

    crawlDataNode match {
      case DocumentNodeExtractor(documentNode) => {
        Structured_Metadata(
          properties = IndexablePartProperties
          (
            acl = crawlDataAcl,
            vseKeyNormalized = crawlDataVseKeyNormalized,
            vseKey = crawlDataVseKey(),
            encoding = crawlDataEncoding,
            contentType = crawlDataContentType
          ),
          metadata = MetadataFactory.buildFromVxml(documentNode)
        )

      }
      case _ => {
        // sanity check
        if (crawlDataNode.child.size > 1 && !crawlDataIsTemp(crawlDataNode)) {
          Logger.error(t"Found VXML in a format we don't understand: ${(crawlDataNode)}")
          // default processing might produce garbage on the other end of the pipeline, better to fail
          throw new CrawlDataNotRecognizedException(crawlDataNode)
        }
        val document = DocumentFactory.buildFromVxml(crawlDataNode)
        Unstructured_Text(
          properties = IndexablePartProperties
          (
            acl = crawlDataAcl,
            vseKeyNormalized = crawlDataVseKeyNormalized,
            vseKey = crawlDataVseKey(),
            encoding = document.encoding,
            contentType = document.contentType.toString
          ),
          document = document
        )
      }
    }
  }

  def crawlDataIsTemp(crawlDataNode: Node): Boolean = {
    crawlDataNode \@ "is-temp" == "is-temp"
  }

  private val DocumentNodeExtractor = new SingleNodeAt(Seq("document"))

  def extractFrom(indexable: IndexableConnectorOutput): Indexable = {
    val crawlUrl = indexable.crawlUrl
    val uniqueURI = XmlUtil.safeAttribute(crawlUrl, "@url")
    val crawlUrlAcl = XmlUtil.safeAttribute(crawlUrl, "@acl")
    val crawlDatas = crawlUrl \ "crawl-data"
    val result = Indexable(
      uri = uniqueURI,
      acl = crawlUrlAcl,
      parts = crawlDatas.map(c => extractCrawlDatas((new IndexableUriId(uniqueURI)).toString, c))
    )
    Logger.trace(s"Created Indexables from ${new IndexableUriId(uniqueURI)}")
    result
  }
}
