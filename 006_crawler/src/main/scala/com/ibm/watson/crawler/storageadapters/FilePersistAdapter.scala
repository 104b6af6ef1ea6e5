package com.ibm.watson.crawler.storageadapters

import java.sql.{ResultSet, Timestamp}

import com.ibm.watson.crawler.common.IndexableUriId
import com.ibm.watson.crawler.connectorframeworkinputadapter.vxml.ReEnqueue
import com.ibm.watson.crawler.storageadapterinterface._
import com.typesafe.config.Config

import scala.collection.concurrent.TrieMap

/**
 * Every member is ???, so any call throws scala.NotImplementedError, including storageExists and
 * commitModification. Only config can be read. Operations that must not fail, such as
 * logStatistics or commitAndCloseConnection, need this adapter to be replaced first.
 */
class FilePersistAdapter(override val config: Option[Config]) extends PersistState {
  override def addUriState(key: IndexableUriId, state: CrawlingState.Value, CrawlUrl: String): Int = ???

  override def getUriAllStates(key: IndexableUriId): List[DocumentStamp] = ???

  override def getUriLastState(key: IndexableUriId): Option[CrawlingState.Value] = ???

  override def cleanStorageSpace(): Unit = ???

  override def createPersistStorage(): Unit = ???

  override def getAllUnfinishedUri(value: CrawlingState.Value): List[ReEnqueue] = ???

  override def getAllRetrievingUri(value: CrawlingState.Value): TrieMap[IndexableUriId, ReEnqueue] = ???

  override def getAllSubmittedUri(value: CrawlingState.Value): TrieMap[IndexableUriId, Long] = ???

  override def commitAndCloseConnection(): Unit = ???

  override def getAllUriByLastState(value: CrawlingState.Value): ResultSet = ???

  override def getCrawlXMLData(key: IndexableUriId): String = ???

  override def getStoredUriForInputAdapter(value: CrawlingState.Value): scala.collection.concurrent.Map[IndexableUriId, ReEnqueue] = ???

  override def getStoredUriForOutputAdapter(value: CrawlingState.Value): scala.collection.concurrent.Map[IndexableUriId, Long] = ???

  override def storageExists: Boolean = ???

  override def commitModification(): Unit = ???

  override def logStatistics(ts: Timestamp): Unit = ???
}
