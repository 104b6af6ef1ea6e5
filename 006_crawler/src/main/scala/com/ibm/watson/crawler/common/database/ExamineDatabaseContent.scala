/*
 * Debugging helpers that print every stored state of one URI from a DatabasePersistAdapter to
 * standard output, or start the H2 web console on a given connection.
 */
package com.ibm.watson.crawler.common.database

import com.ibm.watson.crawler.common.IndexableUriId
import com.ibm.watson.crawler.storageadapterinterface.DocumentStamp
import com.ibm.watson.crawler.storageadapters.DatabasePersistAdapter
import org.h2.tools.Server
import java.sql.Connection

/** This is a debugging tool only.
  */
object ExamineDatabaseContent {

  def startWebConnection(conn: Connection) = Server.startWebServer(conn)

  def printlnDBContentByURI(mockLedger: DatabasePersistAdapter, uri: String) =
    // Fetches the stamps for all states of the uri and prints them through display.
    display(mockLedger.getUriAllStates(uri), uri)

  def display(storage: List[DocumentStamp], uri: String) = {
    // The header shows the uri wrapped in an IndexableUriId, so its toString decides how the uri
    // appears; an empty list prints only this header.
    println(s"Here is your storage by state for uri = ${new IndexableUriId(uri)}")
    storage foreach { document =>
      {
        println(document.toString)
      }
    }
  }
}
