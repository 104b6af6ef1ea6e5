package com.ibm.watson.crawler.storageadapters

import java.sql.ResultSet

import com.ibm.watson.crawler.common.{IndexableUriId, Logging}
import com.ibm.watson.crawler.common.storagedatatype.{CurrentTime, EmptyString}
import com.ibm.watson.crawler.connectorframeworkinputadapter.vxml.{ConnectorOutput, ReEnqueue}
import com.ibm.watson.crawler.storageadapterinterface.{DocumentStamp, PersistState, CrawlingState => CrawlingStateValues}
import com.typesafe.config.Config
import java.sql.{Timestamp, Types}

import org.h2.tools.SimpleResultSet

import scala.collection.concurrent
import scala.collection.mutable.ArrayBuffer

/**
 * Keeps the ledger in TrieMaps for the life of the program: the stamps of each URI in the order they
 * were added, and the first crawl-url XML given for it, which resume and refresh re-enqueue.
 */
class InMemoryPersistAdapter(override val config: Option[Config]) extends PersistState with Logging {
  var docsStateStorage = concurrent.TrieMap[IndexableUriId, ArrayBuffer[DocumentStamp]]()
  var crawlXmlStorage = concurrent.TrieMap[IndexableUriId, String]()

  override def getUriAllStates(key: IndexableUriId): List[DocumentStamp] = docsStateStorage.get(key).map(_.toList).getOrElse(Nil)

  override def addUriState(docUri: IndexableUriId, state: CrawlingStateValues.Value, crawlUrl: String): Int =
    addStamp(docUri, DocumentStamp(state, CurrentTime), crawlUrl)

  /**
   * Adds a stamp with its own time; the crawl-url XML is kept only when none is stored yet, as the
   * database keeps the first row of a URI.
   */
  def addStamp(docUri: IndexableUriId, stamp: DocumentStamp, crawlUrl: String): Int = {
    val Success = (1)

    if (crawlUrl.nonEmpty) crawlXmlStorage.putIfAbsent(docUri, crawlUrl)

    docsStateStorage.get(docUri) match {
      case Some(s) =>
        s += stamp

      case None =>
        docsStateStorage.put(docUri, ArrayBuffer[DocumentStamp](stamp))
    }

    Success
  }

  override def getUriLastState(docUri: IndexableUriId): Option[CrawlingStateValues.Value] = {
    val docStateList = getUriAllStates(docUri)

    docStateList.lastOption map (_.stateValue)
  }

  override def cleanStorageSpace(): Unit = {
    docsStateStorage = concurrent.TrieMap[IndexableUriId, ArrayBuffer[DocumentStamp]]()
    crawlXmlStorage = concurrent.TrieMap[IndexableUriId, String]()
  }

  /** The maps are the storage, so there is nothing to create. */
  override def createPersistStorage(): Unit = ()

  /** True once some state was recorded, as the database ledger must hold rows. */
  override def storageExists: Boolean = docsStateStorage.nonEmpty

  /**
   * The URIs whose last state is value, with their crawl-url XML and the time of that state. URIs
   * with no stored XML are left out, as the database joins the ledger with its XML table.
   */
  def lastStates(value: CrawlingStateValues.Value): Seq[(IndexableUriId, String, Timestamp)] =
    for {
      (uri, _) <- docsStateStorage.toSeq
      last <- getUriAllStates(uri).lastOption if last.stateValue == value
      xml <- crawlXmlStorage.get(uri)
    } yield (uri, xml, last.ts)

  override def getAllUnfinishedUri(value: CrawlingStateValues.Value): List[ReEnqueue] =
    lastStates(value).map(s => new ReEnqueue(ConnectorOutput.safelyParse(s._2).get)).toList

  override def getAllRetrievingUri(value: CrawlingStateValues.Value): concurrent.TrieMap[IndexableUriId, ReEnqueue] =
    concurrent.TrieMap(lastStates(value).map(s => s._1 -> new ReEnqueue(ConnectorOutput.safelyParse(s._2).get)): _*)

  override def getAllSubmittedUri(value: CrawlingStateValues.Value): concurrent.TrieMap[IndexableUriId, Long] =
    concurrent.TrieMap(lastStates(value).map(s => s._1 -> s._3.getTime): _*)

  /** Nothing is held open and every change is in place at once. */
  override def commitAndCloseConnection(): Unit = ()

  /**
   * Columns in the database adapter's order: 1 uri (the URI itself, there are no ids), 2 crawlXML,
   * 3 ts.
   */
  override def getAllUriByLastState(value: CrawlingStateValues.Value): ResultSet = {
    val rs = new SimpleResultSet()
    rs.addColumn("uri", Types.VARCHAR, 0, 0)
    rs.addColumn("crawlXML", Types.VARCHAR, 0, 0)
    rs.addColumn("ts", Types.TIMESTAMP, 0, 0)
    lastStates(value).foreach(s => rs.addRow(s._1.id, s._2, s._3))
    rs
  }

  override def getCrawlXMLData(key: IndexableUriId): String = crawlXmlStorage.getOrElse(key, EmptyString)

  override def getStoredUriForInputAdapter (value: CrawlingStateValues.Value): concurrent.Map[IndexableUriId, ReEnqueue] = getAllRetrievingUri(value)

  override def getStoredUriForOutputAdapter (value: CrawlingStateValues.Value): concurrent.Map[IndexableUriId, Long] = getAllSubmittedUri(value)

  override def commitModification(): Unit = ()

  /** The bound is inclusive, as in the database adapter. */
  def countAfter(ts: Timestamp, state: CrawlingStateValues.Value): Long =
    docsStateStorage.keys.toSeq.map(uri => getUriAllStates(uri).count(s => s.stateValue == state && !s.ts.before(ts))).sum

  override def logStatistics(ts: Timestamp): Unit = {
    Logger.debug(s"After [$ts] Documents submitted: ${countAfter(ts, CrawlingStateValues.Submitted)}")
    Logger.debug(s"After [$ts] Documents completed: ${countAfter(ts, CrawlingStateValues.Completed)}")
    Logger.debug(s"After [$ts] Documents submitted with error: ${countAfter(ts, CrawlingStateValues.SubmittingError)}")
    Logger.debug(s"Current timestamp $CurrentTime")
  }
}
