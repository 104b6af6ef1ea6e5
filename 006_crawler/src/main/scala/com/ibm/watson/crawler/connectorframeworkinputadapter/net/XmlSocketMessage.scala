package com.ibm.watson.crawler.connectorframeworkinputadapter.net

import java.io.InputStream
import java.nio.charset.StandardCharsets

/**
 * The Object companion of the XmlSocketMessage class.
 */
object XmlSocketMessage {
  val SeparatorOfLengthAndData = '\n'
  val StopWorking = XmlSocketMessage( "<stop-working/>" )

  /**
   * Create a XmlSocketMessage from a string representation of the xml you want to send.
   */
  def apply( xmlString: String ) = new XmlSocketMessage( xmlString )

  /**
   * Create a XmlSocketMessage from a sequence of raw bytes, decoded as UTF-8.
   */
  def apply( rawBytes: Array[ Byte ] ) =
    new XmlSocketMessage( new String( rawBytes, StandardCharsets.UTF_8 ) )

  /**
   * Read one message from the given input stream.
   *
   * The header is read byte by byte so that no bytes beyond this message are taken from the stream.
   */
  def apply( stream: InputStream ) = {
    XmlSocketMessageReader.readOneMessage( stream )
  }
}

/**
 * Represent one message to send to the Connector Framework's XmlSocketInputAdapter.
 * Use the Object companion to create this object from something else.
 *
 * @param rawXml String representing the xml to send to the CF XmlSocketInputAdapter.
 */
class XmlSocketMessage( rawXml: String ) {

  def content = rawXml

  /**
   * Encode the xml string, taking the length of the content, adding a separator character end byte (newline char),
   * then adding the xml content.
   */
  def toBytes: Array[ Byte ] = {
    val contentBytes = content.getBytes( StandardCharsets.UTF_8 )

    s"${contentBytes.length}${XmlSocketMessage.SeparatorOfLengthAndData}$content"
      .getBytes( StandardCharsets.UTF_8 )
  }
}
