/*
 * Keeps crawler URI state in a relational ledger reached through a StorageDatabaseConnection.
 * addUriState appends one ledger row per state change. Reads either query one URI's rows (every
 * state, or just the newest) or go through getAllUriByLastState, which joins the XML data table
 * with each URI's latest ledger state. The map- and list-building methods iterate that result set
 * and resolve each numeric id back to its URI string. commitModification issues the JDBC commit,
 * and commitAndCloseConnection commits before closing.
 */
package com.ibm.watson.crawler.storageadapters

import java.sql.{ResultSet, Timestamp}
import java.util.Calendar

import com.ibm.watson.crawler.common.{IndexableUriId, Logging}
import com.ibm.watson.crawler.common.exceptions.{CommitTransactionException, DataNotFoundException, DatabaseConnectionAlreadyClosed}
import com.ibm.watson.crawler.common.storagedatatype.{EmptyString, IndexableToTimestamp, UriToCrawlURL}
import com.ibm.watson.crawler.connectorframeworkinputadapter.vxml.{ConnectorOutput, ReEnqueue}
import com.ibm.watson.crawler.storageadapterinterface._
import com.ibm.watson.crawler.storageadapters.database._
import com.typesafe.config.Config

import scala.collection.concurrent.TrieMap

class DatabasePersistAdapter(conn: StorageDatabaseConnection) extends PersistState with Logging {
  /**
   * No Config is read here; every setting comes from the connection passed in.
   */
  override val config: Option[Config] = None

  override def storageExists: Boolean = conn.ledgerExists

  override def createPersistStorage(): Unit = conn.createLedger()

  override def cleanStorageSpace(): Unit = conn.emptyLedgerTables(conn.ledgerTableName)

  override def commitAndCloseConnection(): Unit = {
    // The commit runs first, so a commit failure propagates as CommitTransactionException and the
    // close below is never reached.
    commitModification()
    try {
      Logger.trace("Closing the database.")
      // An SQLException on close becomes DatabaseConnectionAlreadyClosed; any other Throwable is
      // rethrown wrapped in a RuntimeException.
      conn.dbConn.close()
    } catch {
      case e: java.sql.SQLException =>
        throw new DatabaseConnectionAlreadyClosed(e)
      case e: Throwable =>
        throw new RuntimeException(e)
    }
  }

  override def commitModification(): Unit = {
    try {
      Logger.trace("Final commit before closing the database.")
      conn.dbConn.commit()
    } catch {
      case e: java.sql.SQLException =>
        throw new CommitTransactionException(e)
      case e: Throwable =>
        throw new RuntimeException(e)
    }
  }

  override def logStatistics(ts: Timestamp): Unit = {
    // Each of the three counts is a separate query against the ledger table.
    val totalSubmitted = getAllSubmittedAfter(ts)
    val totalCompleted = getAllCompletedAfter(ts)
    val totalSubmittedWithError = getAllSubmittedWithErrorAfter(ts)
    Logger.debug(s"After [$ts] Documents submitted: $totalSubmitted")
    Logger.debug(s"After [$ts] Documents completed: $totalCompleted")
    Logger.debug(s"After [$ts] Documents submitted with error: $totalSubmittedWithError")
    Logger.debug(s"Current timestamp ${Calendar.getInstance().getTime}")
  }

  def getAllSubmittedAfter(ts: Timestamp): Long = {
    // Counts ledger rows, not distinct URIs, so a URI submitted twice after ts adds 2; the
    // timestamp is inlined as its string form inside quotes.
    conn.getCountForCondition(
      table = conn.ledgerTableName,
      condition =
        s"${LedgerColumns.ts} >= '$ts' AND " +
        s"${LedgerColumns.state} = ${CrawlingState.Submitted.id}"
    )
  }

  def getAllSubmittedWithErrorAfter(ts: Timestamp): Long = {
    conn.getCountForCondition(
      table = conn.ledgerTableName,
      condition =
        s"${LedgerColumns.ts} >= '$ts' AND " +
        s"${LedgerColumns.state} = ${CrawlingState.SubmittingError.id}"
    )
  }

  def getAllCompletedAfter(ts: Timestamp): Long = {
    conn.getCountForCondition(
      table = conn.ledgerTableName,
      condition =
        s"${LedgerColumns.ts} >= '$ts' AND " +
        s"${LedgerColumns.state} = ${CrawlingState.Completed.id}"
    )
  }

  override def addUriState(key: IndexableUriId,
                           state: CrawlingState.Value,
                           crawlUrlNode: String): Int = {
    // The Int returned is whatever addLedgerRow reports for the inserted row.
    conn.addLedgerRow(CrawlUrlStorageState(key, state, crawlUrlNode))
  }

  override def getUriAllStates(key: IndexableUriId): List[DocumentStamp] = {
    // Oldest first; an unknown URI has no states.
    var result = List.empty[DocumentStamp]
    // getIdForUri yields no id for an unknown URI, so the loop body never runs and the list stays
    // empty.
    conn.getIdForUri(key.toString).foreach { uriId =>
      // Rows arrive newest first; prepending each one below reverses them, so ids 7, 5, 3 end up
      // ordered 3, 5, 7.
      val condition = s" ${LedgerColumns.uri_xml_id} = ? ORDER BY ${LedgerColumns.id} DESC"
      val ps = conn.dbConn.prepareStatement(Queries.selectColumnWithCondition(conn.ledgerTableName, List(LedgerColumns.state, LedgerColumns.ts), condition))
      try {
        ps.setLong(1, uriId)
        val stmt = ps.executeQuery()
        while (stmt.next()) {
          result = DocumentStamp(CrawlingState(stmt.getInt(LedgerColumns.state)), stmt.getTimestamp(LedgerColumns.ts)) :: result
        }
      } finally {
        ps.close()
      }
    }
    result
  }

  /**
    * Returns the current state of a URI, or None if the URI is unknown.
    */
  override def getUriLastState(key: IndexableUriId): Option[CrawlingState.Value] = {
    var result = List.empty[CrawlingState.Value]
    try {
      // A missing id throws DataNotFoundException, which the catch below absorbs, leaving result
      // empty so headOption yields None.
      val uriId = conn.getIdForUri(key.toString).getOrElse(
        throw new DataNotFoundException(mf(t("No ID found for URI [{0}]"), key)))
      // With ORDER BY id DESC LIMIT 1, at most one row comes back: the newest state for this URI.
      val condition = s" ${LedgerColumns.uri_xml_id} = $uriId ORDER BY ${LedgerColumns.id} DESC LIMIT 1"
      val stmt = this.conn.getValuesForColumnMatchingCondition(conn.ledgerTableName, List(LedgerColumns.state), condition)

      try {
        while (stmt.next()) {
          val stateValue = stmt.getInt(LedgerColumns.state)
          result = CrawlingState(stateValue) :: result
        }
      } finally {
        // Closing the owning statement also releases the result set.
        stmt.getStatement.close()
      }
    } catch {
      case e: DataNotFoundException => None
    }
    result.headOption
  }

  override def getAllRetrievingUri(value: CrawlingState.Value = CrawlingState.Retrieving): scala.collection.concurrent.Map[IndexableUriId, ReEnqueue] = {
    // Column 1 is the URI id, column 2 the crawl XML and column 3 the ledger timestamp, in the
    // order built by getAllUriByLastState.
    val rs = getAllUriByLastState(value)
    val resultList = new TrieMap[IndexableUriId, ReEnqueue]()
    while (rs.next()) {
      val uri = getUriForId(rs.getLong(1))
      // A row whose stored XML does not parse makes .get throw, ending the whole scan.
      val crawlNode = new ReEnqueue(ConnectorOutput.safelyParse(rs.getString(2)).get)
      // put overwrites, so if one URI appeared on several rows the last one read would win.
      resultList.put(IndexableUriId(uri), crawlNode)
    }
    resultList
  }

  override def getAllSubmittedUri(value: CrawlingState.Value = CrawlingState.Submitted): scala.collection.concurrent.Map[IndexableUriId, Long] = {
    val rs = getAllUriByLastState(value)
    val resultList = new TrieMap[IndexableUriId, Long]
    while (rs.next()) {
      val uri = getUriForId(rs.getLong(1))
      // getTime turns the state's timestamp into epoch milliseconds.
      val ts = rs.getTimestamp(3).getTime
      resultList.put(IndexableUriId(uri), ts)
    }
    resultList
  }

  override def getAllUriByLastState(value: CrawlingState.Value): ResultSet = {
    val selectColumns = List(s"ledger.${LedgerColumns.uri_xml_id}",
                             s"xml.${URI_XML_DATAColumns.crawlXML}",
                             s"ledger.${LedgerColumns.ts}")
    val lastStateForUriData = Queries.selectLastState(conn.ledgerTableName)
    // The columns and filter use the aliases xml and ledger; xml is declared here, and ledger must
    // come from the last-state subquery.
    val joinedTables = s"${DatabaseGeneralConfig.uriXMLDataTable} xml, $lastStateForUriData"
    val filter =
      s""" xml.${URI_XML_DATAColumns.id} = ledger.${LedgerColumns.uri_xml_id}
              |AND ledger.${LedgerColumns.state}=${value.id}
              |""".stripMargin

    // The ResultSet is handed to the caller, which iterates it; nothing here closes it.
    conn.getDistinctValuesForColumnMatchingCondition(joinedTables, selectColumns, filter)
  }

  override def getCrawlXMLData(uri: IndexableUriId): String = {
    // Single quotes are doubled so the URI stays inside the SQL string literal
    val rs = conn.getDistinctValuesForColumnMatchingCondition(
      DatabaseGeneralConfig.uriXMLDataTable,
      List(URI_XML_DATAColumns.crawlXML),
      s"""${URI_XML_DATAColumns.uri}='${uri.toString.replace("'", "''")}'""")
    // Only the first matching row is read; a URI such as O'Brien is matched as O''Brien.
    if (rs.next()) {
      rs.getString(URI_XML_DATAColumns.crawlXML)
    } else {
      // An unknown URI yields EmptyString rather than an exception.
      EmptyString
    }
  }

  def getUriForId(id: Long): String = {
    // Throws if no URI is stored for the id.
    conn.getUriForId(id).get
  }

  override def getAllUnfinishedUri(value: CrawlingState.Value): List[ReEnqueue] = {
    var unretrieved_uri = List.empty[ReEnqueue]
    val rs = getAllUriByLastState(value)
    while (rs.next()) {
      val crawlNode = new ReEnqueue(ConnectorOutput.safelyParse(rs.getString(2)).get)
      // Each node is prepended, so the list comes out in the reverse of row order.
      unretrieved_uri :::= List(crawlNode)
    }
    unretrieved_uri
  }

  /**
    * Retrieve the URIs whose last state is the given one, with their stored crawl data
    *
    * @return Map from the URI to its ReEnqueue
    */
  override def getStoredUriForInputAdapter(value: CrawlingState.Value): UriToCrawlURL = {
    // This follows the same steps as getAllRetrievingUri, returned under the UriToCrawlURL type.
    val rs = getAllUriByLastState(value)
    val resultList = new TrieMap[IndexableUriId, ReEnqueue]()
    while (rs.next()) {
      val uriID = rs.getLong(1)
      val uri = getUriForId(uriID)
      val crawlNode = new ReEnqueue(ConnectorOutput.safelyParse(rs.getString(2)).get)
      resultList.put(IndexableUriId(uri), crawlNode)
    }
    resultList
  }

  /**
    * Retrieve the URIs whose last state is the given one
    *
    * @return Map[IndexableUriId, Long] ,IndexableUriId is the URI of document
    *         and Long is the time when its state is updated
    */
  override def getStoredUriForOutputAdapter(value: CrawlingState.Value): IndexableToTimestamp = {
    val rs = getAllUriByLastState(value)
    val resultList = new TrieMap[IndexableUriId, Long]
    while (rs.next()) {
      val uriID = rs.getLong(1)
      val uri = getUriForId(uriID)
      // As in getAllSubmittedUri, each URI maps to the epoch milliseconds of its latest state.
      val ts = rs.getTimestamp(3).getTime
      resultList.put(IndexableUriId(uri), ts)
    }
    resultList
  }
}
