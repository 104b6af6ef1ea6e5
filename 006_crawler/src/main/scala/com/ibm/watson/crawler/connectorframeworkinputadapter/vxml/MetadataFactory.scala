package com.ibm.watson.crawler.connectorframeworkinputadapter.vxml

import com.ibm.watson.crawler.common._
import scala.xml._

object MetadataFactory {
  /*
  <document url="...">
    <content name="title">abc</content>
    <content name="micro-data">abc123</content>
    ...
  </document>
   */
  def buildFromVxml(documentNode: Node): Metadata = {
    val url = XmlUtil.safeAttribute(documentNode, "@url")
    val contentNodes = documentNode \ "content"
    val contents = contentNodes map {
      contentNode =>
        Content(
          name = XmlUtil.safeAttribute(contentNode, "@name"),
          value = contentNode.text)
    }
    Metadata(
      url = url,
      contents = contents
    )
  }
}
