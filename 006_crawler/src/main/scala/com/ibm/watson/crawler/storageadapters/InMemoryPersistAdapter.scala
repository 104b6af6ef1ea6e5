package com.ibm.watson.crawler.storageadapters

import java.sql.ResultSet

import com.ibm.watson.crawler.common.IndexableUriId
import com.ibm.watson.crawler.common.storagedatatype.CurrentTime
import com.ibm.watson.crawler.connectorframeworkinputadapter.vxml.ReEnqueue
import com.ibm.watson.crawler.storageadapterinterface.{DocumentStamp, PersistState, CrawlingState => CrawlingStateValues}
import com.typesafe.config.Config
import java.sql.Timestamp

import scala.collection.concurrent
import scala.collection.mutable.ArrayBuffer

class InMemoryPersistAdapter(override val config: Option[Config]) extends PersistState {
  var docsStateStorage = concurrent.TrieMap[IndexableUriId, ArrayBuffer[DocumentStamp]]()

  override def getUriAllStates(key: IndexableUriId): List[DocumentStamp] = docsStateStorage.get(key).map(_.toList).getOrElse(Nil)

  override def addUriState(docUri: IndexableUriId, state: CrawlingStateValues.Value, crawlUrl: String): Int = {
    val Success = (1)

    val stamp = DocumentStamp(state, CurrentTime)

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
  }

  override def createPersistStorage(): Unit = ???

  override def getAllUnfinishedUri(value: CrawlingStateValues.Value): List[ReEnqueue] = ???

  override def getAllRetrievingUri(value: CrawlingStateValues.Value): concurrent.TrieMap[IndexableUriId, ReEnqueue] = ???

  override def getAllSubmittedUri(value: CrawlingStateValues.Value): concurrent.TrieMap[IndexableUriId, Long] = ???

  override def commitAndCloseConnection(): Unit = ???

  override def getAllUriByLastState(value: CrawlingStateValues.Value): ResultSet = ???

  override def getCrawlXMLData(key: IndexableUriId): String = ???

  override def getStoredUriForInputAdapter (value: CrawlingStateValues.Value): concurrent.Map[IndexableUriId, ReEnqueue] = ???

  override def getStoredUriForOutputAdapter (value: CrawlingStateValues.Value): concurrent.Map[IndexableUriId, Long] = ???

  override def storageExists: Boolean = ???

  override def commitModification(): Unit = ???

  override def logStatistics(ts: Timestamp): Unit = ???
}
