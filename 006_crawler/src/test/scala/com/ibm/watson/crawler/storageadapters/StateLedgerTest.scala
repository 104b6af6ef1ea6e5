package com.ibm.watson.crawler.storageadapters

import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

import com.ibm.watson.crawler.CrawlerProcess
import com.ibm.watson.crawler.common.IndexableUriId
import com.ibm.watson.crawler.configuration.{GlobalConfig, ProgramModes}
import com.ibm.watson.crawler.connectorframeworkinputadapter.CrawlState
import com.ibm.watson.crawler.storageadapterinterface.{CrawlingState, PersistState, StorageTypeFactory}
import com.ibm.watson.crawler.storageadapterinterface.CrawlingState._

class StateLedgerTest {
  private val dir = Files.createTempDirectory("crawler-ledger")

  private def factory(storage: String): PersistState = {
    val conf = CrawlerProcess.write(dir.resolve("crawler.conf"), storage)
    StorageTypeFactory(GlobalConfig(conf.toString))
  }

  private def database(): PersistState = factory(
    s"""storage_adapter { config = storage_in_db, storage_in_db {
       |  driver = "org.h2.Driver", url = "jdbc:h2:file:", database_location = "${dir.toString.replace('\\', '/')}/"
       |  database_name = ledger, table_name = LEDGER, username = sa, password = sa } }""".stripMargin)

  private def node(uri: String) = s"""<crawl-url url="$uri" synchronization="enqueued"/>"""

  @Test def databaseLedgerRecordsAndReturnsStatesOfAnyUri(): Unit = {
    val ledger = database()
    assertFalse(ledger.storageExists)
    ledger.createPersistStorage()
    for (uri <- Seq("file:///docs/plain.txt", "file:///docs/it's & more.txt")) {
      ledger.addUriState(IndexableUriId(uri), Retrieving, node(uri.replace("&", "&amp;").replace("'", "&apos;")))
      assertEquals(Some(Retrieving), ledger.getUriLastState(IndexableUriId(uri)))
      // later states carry no crawl XML, so they must find the row stored first
      ledger.addUriState(IndexableUriId(uri), Submitted, "")
      assertEquals(Some(Submitted), ledger.getUriLastState(IndexableUriId(uri)))
    }
    assertEquals(None, ledger.getUriLastState(IndexableUriId("file:///never")))
    assertTrue(ledger.storageExists)
    ledger.commitAndCloseConnection()
  }

  @Test def inMemoryLedgerRecordsAndReturnsStates(): Unit = {
    val ledger = factory("storage_adapter { config = storage_in_memory }")
    assertTrue(ledger.isInstanceOf[InMemoryPersistAdapter])
    val uri = IndexableUriId("file:///docs/a.txt")
    assertEquals(None, ledger.getUriLastState(uri))
    ledger.addUriState(uri, Retrieving, node(uri.id))
    ledger.addUriState(uri, RetrievedForOutput, "")
    assertEquals(List(Retrieving, RetrievedForOutput), ledger.getUriAllStates(uri).map(_.stateValue))
    assertEquals(Some(RetrievedForOutput), ledger.getUriLastState(uri))
  }

  @Test def fileStorageIsReachable(): Unit = {
    assertTrue(factory("storage_adapter { config = storage_in_file }").isInstanceOf[FilePersistAdapter])
  }

  @Test def resumeAndRefreshRequeueTheUnfinishedUris(): Unit = {
    val ledger = database()
    ledger.createPersistStorage()
    val states = Seq(Unretrieved, Retrieving, RetrievingError, RetrievedForOutput, Submitting, SubmittingError, Submitted)
    def uri(state: CrawlingState.Value) = s"file:///docs/$state.txt"
    for (state <- states) {
      ledger.addUriState(IndexableUriId(uri(state)), Unretrieved, node(uri(state)))
      if (state != Unretrieved) ledger.addUriState(IndexableUriId(uri(state)), state, "")
    }
    def queued = CrawlState.CrawlStateActions.getConnectorQueue.flatMap(_.getUrl()).map(_.id).toSet

    CrawlState.initResumeRefresh(ledger, Nil, ProgramModes.Resume)
    assertEquals(states.filter(_ != Submitted).map(uri).toSet, queued)
    // every requeued URI is back to Unretrieved, so a refresh now finds them plus the submitted one
    assertEquals(Some(Unretrieved), ledger.getUriLastState(IndexableUriId(uri(SubmittingError))))
    assertEquals(Some(Submitted), ledger.getUriLastState(IndexableUriId(uri(Submitted))))

    CrawlState.initResumeRefresh(ledger, Nil, ProgramModes.Refresh)
    assertEquals(states.map(uri).toSet, queued)
    ledger.commitAndCloseConnection()
  }
}
