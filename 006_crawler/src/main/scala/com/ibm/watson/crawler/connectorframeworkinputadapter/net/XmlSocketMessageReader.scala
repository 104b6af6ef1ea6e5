package com.ibm.watson.crawler.connectorframeworkinputadapter.net

import java.io.{ IOException, InputStream }

import com.ibm.watson.crawler.common.Logging

import scala.util.{ Failure, Success, Try }

/**
 * Handle the wire protocol for the Connector Framework's Xml Socket Input Adapter.
 */
object XmlSocketMessageReader extends Logging {

  /**
   * Read one message from the given input stream using the streaming message-based protocol
   * that the Connector Framework's XmlSocketInputAdapter uses.
   */
  def readOneMessage( stream: InputStream ): XmlSocketMessage = {
    val length = readMessageLength( stream )
    val arr = readBytesSafely( stream, length )

    XmlSocketMessage( arr )
  }

  private def endOfStream( sizeOfLastRead: Int ) = {
    sizeOfLastRead == -1
  }

  private def readMessageLength( stream: InputStream ): Int = {
    val line = readOneLine( stream )

    Try {
      line.toInt
    } match {
      case Success( length ) => length
      case Failure( e ) =>
        throw new IllegalStateException( s"$line is not a parseable integer. This is highly unexpected.", e )
    }
  }

  /**
   * Continue reading the given input stream until we reach the message content separator.
   *
   * @return One line not including the message content separator (newline)
   */
  private def readOneLine( stream: InputStream ): String = {
    val sb = new java.lang.StringBuffer

    var done = false
    while ( !done ) {
      val nextByte = stream.read()
      if ( endOfStream( nextByte ) ) {
        throw new IOException( "Message stream closed before a full line could be read." )
      }
      val next = nextByte.asInstanceOf[ Char ]
      if ( next != XmlSocketMessage.SeparatorOfLengthAndData ) {
        sb.append( next )
      }
      else
        done = true
    }

    sb.toString
  }

  /**
   * Try to read bytes from the given InputStream, repeating the read until the full length of bytes is read
   * or the input stream is closed.
   */
  private def readBytesSafely( inputStream: InputStream, length: Int ): Array[ Byte ] = {
    val buffer = Array.ofDim[ Byte ]( length )

    var totalBytesRead = 0 // Bytes already read and transferred to the buffer
    var sizeOfLastRead = 0
    while ( !endOfStream( sizeOfLastRead ) && totalBytesRead < length ) {
      val maxBytesToRead = length - totalBytesRead
      sizeOfLastRead = inputStream.read( buffer, totalBytesRead, maxBytesToRead )
      if ( !endOfStream( sizeOfLastRead ) ) totalBytesRead += sizeOfLastRead

      val percent = f"${( totalBytesRead.asInstanceOf[ Float ] / length.asInstanceOf[ Float ]) * 100.0d}%3.2f"
      if( Logger.isTraceEnabled ) Logger.trace( s"Read $sizeOfLastRead bytes, $totalBytesRead total, $length expected = $percent% complete" )
    }

    if ( length > totalBytesRead ) {
      if( Logger.isErrorEnabled ) Logger.error( mf( t( "Expected {0} bytes but only received {1}" ), length, totalBytesRead ) )
      throw new IOException( s"Message stream closed after $totalBytesRead of $length expected bytes were read." )
    }

    buffer
  }
}
