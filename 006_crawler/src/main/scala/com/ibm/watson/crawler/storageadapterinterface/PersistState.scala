/*
 * Declares how each indexable URI's crawling-state history is stored, plus two small value types.
 * Implementations record a state per URI with addUriState and read it back as a full stamped
 * history, as the latest state, or as maps keyed by URI filtered by a given state.
 */
package com.ibm.watson.crawler.storageadapterinterface

import java.sql.{ResultSet, Timestamp}

import com.ibm.watson.crawler.common.IndexableUriId
import com.ibm.watson.crawler.connectorframeworkinputadapter.vxml.ReEnqueue

import com.typesafe.config.{Config => ComTypesafeConfig}

/**
 * A stamp built with only a timestamp reads as UnknownState; toString joins state and timestamp
 * with a tab.
 */
case class DocumentStamp(stateValue: CrawlingState.Value = CrawlingState.UnknownState, ts: Timestamp) {
    override def toString(): String = s"${this.stateValue}\t${this.ts}"
}
/**
 * The state is a var, so it can be updated in place.
 */
case class StorageStateValue(var state: CrawlingState.Value)

trait PersistState {
    val config: Option[ComTypesafeConfig]

    /*
     * Check if required persist storage to store states exists
     */
    def storageExists: scala.Boolean

    def createPersistStorage(): Unit
    
    def addUriState(key: IndexableUriId, state: CrawlingState.Value, crawlUrlNode: String): Int
    
    def getUriAllStates(key: IndexableUriId): List[DocumentStamp]
    
    def getUriLastState(key: IndexableUriId): Option[CrawlingState.Value]
    
    def getAllUnfinishedUri(value: CrawlingState.Value): List[ReEnqueue]
    
    def getAllRetrievingUri(value: CrawlingState.Value): scala.collection.concurrent.Map[IndexableUriId, ReEnqueue]
    
    def getAllSubmittedUri(value: CrawlingState.Value): scala.collection.concurrent.Map[IndexableUriId, Long]
    
    /**
     * This returns a raw JDBC ResultSet, so it can only be read while its statement and connection
     * stay open.
     */
    def getAllUriByLastState(value: CrawlingState.Value): ResultSet
    
    def getCrawlXMLData(key: IndexableUriId): String
    
    def getStoredUriForInputAdapter(value: CrawlingState.Value): scala.collection.concurrent.Map[IndexableUriId, ReEnqueue]
    
    def getStoredUriForOutputAdapter(value: CrawlingState.Value): scala.collection.concurrent.Map[IndexableUriId, Long]
    
    def cleanStorageSpace(): Unit
    
    def commitAndCloseConnection(): Unit

    def commitModification(): Unit

    def logStatistics(ts: Timestamp): Unit

}
