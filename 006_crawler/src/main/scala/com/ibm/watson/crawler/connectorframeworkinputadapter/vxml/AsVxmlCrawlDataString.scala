package com.ibm.watson.crawler.connectorframeworkinputadapter.vxml

import java.nio.file.Files
import java.util.Base64

import com.ibm.watson.crawler.common._

object AsVxmlCrawlDataString extends Logging {
  private def buildVxml(metadata: Metadata): String = {
    // TODO escape xml chars in some places?
    new StringBuilder()
      .append(s"""<document url="${(new IndexableUriId(metadata.url) )}">""")
      .append(buildVxml(metadata.contents))
      .append("</document>")
      .toString
  }

  private def buildVxml(contents: Seq[Content]): String = {
    contents.map(c => s"""<content name="${c.name}">${c.value}</content>""").mkString
  }

  private def buildCrawlData(acl: String,
                             vseNormalized: String,
                             vseKey: String,
                             encoding: String,
                             contentType: String,
                             data: String) = {
    // the attribute values came out of XML unescaped, so they are escaped again as the text is
    s"""<crawl-data acl="${scala.xml.Utility.escape(acl)}"
        |vse-key-normalized="${scala.xml.Utility.escape(vseNormalized)}"
        |vse-key="${scala.xml.Utility.escape(vseKey)}"
        |encoding="${encoding}"
        |content-type="${scala.xml.Utility.escape(contentType)}">""".stripMargin +
      data + "</crawl-data>"
  }

  def apply(indexablePart: IndexablePart): String = {

    val result = indexablePart match {
      case Structured_Metadata(properties, metadata) => {
        buildCrawlData(acl = properties.acl,
          vseNormalized = properties.vseKeyNormalized,
          vseKey = properties.vseKey,
          encoding = properties.encoding,
          contentType = properties.contentType,
          data = buildVxml(metadata))
      }
      case Unstructured_Text(properties, document) => {
        document.content match {
          case Right(f) => {
            val content = Files.readAllBytes(f.toPath)
            val encoding = "base64"
            val encodedContent = Base64.getEncoder().encodeToString(content)
            buildCrawlData(acl = properties.acl,
              vseNormalized = properties.vseKeyNormalized,
              vseKey = properties.vseKey,
              encoding = encoding,
              contentType = properties.contentType,
              data = encodedContent)
          }
          case Left(s) =>
            buildCrawlData(acl = properties.acl,
              vseNormalized = properties.vseKeyNormalized,
              vseKey = properties.vseKey,
              encoding = properties.encoding,
              contentType = properties.contentType,
              // the text came out of XML unescaped, so it is escaped again to stay well-formed
              data = scala.xml.Utility.escape(s))
        }
      }
    }
    result
  }
}
