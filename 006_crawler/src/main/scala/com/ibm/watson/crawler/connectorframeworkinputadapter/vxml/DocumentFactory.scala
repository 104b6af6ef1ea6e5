package com.ibm.watson.crawler.connectorframeworkinputadapter.vxml

import java.io.File
import java.util.Base64

import com.ibm.watson.crawler.common._
import org.apache.http.entity.ContentType

import scala.xml.Node

object DocumentFactory extends Logging {

  val Base64Encoding = "base64"

  def base64Encode(bytes: Array[Byte]): String = {
    Base64.getEncoder().encodeToString(bytes)
  }

  def buildFromVxml(crawlDataNode: Node): Document = {
    val vseKey = XmlUtil.safeAttribute(crawlDataNode, "@vse-key")

    val contentType: String = resolveContentType(vseKey).toString
    val encoding = XmlUtil.safeAttribute(crawlDataNode, "@encoding")

    if (CrawlData.crawlDataIsTemp(crawlDataNode)) {
      val tempFilePath = crawlDataNode \@ "filename"
      val rawContentLink = tempFilePath
      Document(
        encoding = encoding,
        contentType = contentType,
        content = Right(new File(tempFilePath))
      )
    }
    else {
      val rawContent = crawlDataNode.child.text
      Document(
        encoding = encoding,
        contentType = contentType,
        content = Left(rawContent)
      )
    }
  }

  private def resolveContentType(vseKey: String): ContentType = {
    val extensions = Map(
        "pdf" -> "application/pdf",
        "html" -> "text/html",
        "htm" -> "text/html",
        "shtml" -> "text/html"
      )
    def fileExtension(name: String) = {
      val path = name.takeWhile(c => c != '?' && c != '#')
      val dot = path.lastIndexOf(".")
      if (dot >= 0) path.substring(dot + 1) else ""
    }
    val result = ContentType.create(extensions.getOrElse(fileExtension(vseKey), "application/octet-stream"))
    Logger.debug(s"Content type for $vseKey is $result")
    result
  }
}
