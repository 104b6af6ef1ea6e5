/*
 * Tests the three PersistState ledgers that StorageTypeFactory builds from a storage_adapter
 * section: an H2 database, a file with one line per state, and an in-memory store. Each is checked
 * for recording states and crawl XML and reading them back. The file ledger is also checked across
 * a reopen and with a line cut short. All three are checked for how CrawlState.initResumeRefresh
 * requeues unfinished URIs. Every ledger is built from a crawler.conf written into this test's
 * temporary directory.
 */
package com.ibm.watson.crawler.storageadapters

import java.nio.file.{Files, StandardOpenOption}

import org.junit.Assert._
import org.junit.Test

import com.ibm.watson.crawler.CrawlerProcess
import com.ibm.watson.crawler.common.IndexableUriId
import com.ibm.watson.crawler.configuration.{GlobalConfig, ProgramModes}
import com.ibm.watson.crawler.connectorframeworkinputadapter.CrawlState
import com.ibm.watson.crawler.storageadapterinterface.{CrawlingState, PersistState, StorageTypeFactory}
import com.ibm.watson.crawler.storageadapterinterface.CrawlingState._

class StateLedgerTest {
  /**
   * JUnit makes a new instance per test method, so each test gets its own directory and ledgers.
   */
  private val dir = Files.createTempDirectory("crawler-ledger")

  /**
   * Overwrites crawler.conf with the given section each time, so a later call with the same
   * section reopens the same storage.
   */
  private def factory(storage: String): PersistState = {
    val conf = CrawlerProcess.write(dir.resolve("crawler.conf"), storage)
    StorageTypeFactory(GlobalConfig(conf.toString))
  }

  /**
   * Backslashes of Windows paths become slashes, since a backslash inside a quoted config string
   * starts an escape.
   */
  private def database(): PersistState = factory(
    s"""storage_adapter { config = storage_in_db, storage_in_db {
       |  driver = "org.h2.Driver", url = "jdbc:h2:file:", database_location = "${dir.toString.replace('\\', '/')}/"
       |  database_name = ledger, table_name = LEDGER, username = sa, password = sa } }""".stripMargin)

  private def file(): PersistState = factory(
    s"""storage_adapter { config = storage_in_file, storage_in_file {
       |  file_location = "${dir.toString.replace('\\', '/')}/file", file_name = ledger.txt } }""".stripMargin)

  private def memory(): PersistState = factory("storage_adapter { config = storage_in_memory }")

  /**
   * Smallest crawl XML for a URI, the form a state is first recorded with in these tests.
   */
  private def node(uri: String) = s"""<crawl-url url="$uri" synchronization="enqueued"/>"""

  @Test def databaseLedgerRecordsAndReturnsStatesOfAnyUri(): Unit = {
    val ledger = database()
    // A new database has no storage until createPersistStorage.
    assertFalse(ledger.storageExists)
    ledger.createPersistStorage()
    for (uri <- Seq("file:///docs/plain.txt", "file:///docs/it's & more.txt")) {
      // The URI goes into the XML escaped, e.g. it's & more becomes it&apos;s &amp; more, while
      // the ledger key stays unescaped.
      ledger.addUriState(IndexableUriId(uri), Retrieving, node(uri.replace("&", "&amp;").replace("'", "&apos;")))
      assertEquals(Some(Retrieving), ledger.getUriLastState(IndexableUriId(uri)))
      // later states carry no crawl XML, so they must find the row stored first
      ledger.addUriState(IndexableUriId(uri), Submitted, "")
      assertEquals(Some(Submitted), ledger.getUriLastState(IndexableUriId(uri)))
      // All states come back in the order recorded.
      assertEquals(List(Retrieving, Submitted), ledger.getUriAllStates(IndexableUriId(uri)).map(_.stateValue))
    }
    // An unknown URI gives None and an empty list, not an error.
    assertEquals(None, ledger.getUriLastState(IndexableUriId("file:///never")))
    assertEquals(Nil, ledger.getUriAllStates(IndexableUriId("file:///never")))
    assertTrue(ledger.storageExists)
    ledger.commitAndCloseConnection()
  }

  @Test def inMemoryLedgerRecordsAndReturnsStates(): Unit = {
    val ledger = memory()
    assertTrue(ledger.isInstanceOf[InMemoryPersistAdapter])
    val uri = IndexableUriId("file:///docs/a.txt")
    assertEquals(None, ledger.getUriLastState(uri))
    // The in-memory ledger counts as existing once it holds a state, and no longer after
    // cleanStorageSpace.
    assertFalse(ledger.storageExists)
    ledger.addUriState(uri, Retrieving, node(uri.id))
    ledger.addUriState(uri, RetrievedForOutput, "")
    assertEquals(List(Retrieving, RetrievedForOutput), ledger.getUriAllStates(uri).map(_.stateValue))
    assertEquals(Some(RetrievedForOutput), ledger.getUriLastState(uri))
    // The crawl XML given with the first state comes back, not the empty string of the later one.
    assertEquals(node(uri.id), ledger.getCrawlXMLData(uri))
    assertTrue(ledger.storageExists)
    ledger.cleanStorageSpace()
    assertEquals(None, ledger.getUriLastState(uri))
    assertFalse(ledger.storageExists)
  }

  @Test def fileLedgerKeepsStatesAndCrawlXmlForTheNextRun(): Unit = {
    val ledger = file()
    assertTrue(ledger.isInstanceOf[FilePersistAdapter])
    assertFalse(ledger.storageExists)
    ledger.createPersistStorage()
    // tabs, line breaks and backslashes must not break the line-per-state file
    val uri = IndexableUriId("file:///docs/odd\tname\\ & 'x'.txt")
    // The XML holds a line feed, a tab, a carriage return and a backslash.
    val xml = s"""<crawl-url url="${uri.id.replace("&", "&amp;")}">\n\t<curl-option name="a">b\\c</curl-option>\r\n</crawl-url>"""
    ledger.addUriState(uri, Unretrieved, xml)
    ledger.addUriState(uri, Retrieving, "<crawl-url url=\"later\"/>")
    ledger.addUriState(uri, Submitted, "")
    // Timestamps are read before closing, so the reopened file must give the very same stamps.
    val stamps = ledger.getUriAllStates(uri)
    ledger.commitAndCloseConnection()

    val reopened = file()
    assertTrue(reopened.storageExists)
    assertEquals(stamps, reopened.getUriAllStates(uri))
    assertEquals(Some(Submitted), reopened.getUriLastState(uri))
    // the first XML recorded for a URI is the one kept
    assertEquals(xml, reopened.getCrawlXMLData(uri))
    // Only the URI whose last state is Submitted, mapped to that state's time in milliseconds.
    assertEquals(Map(uri -> stamps.last.ts.getTime), reopened.getStoredUriForOutputAdapter(Submitted).toMap)
    reopened.cleanStorageSpace()
    // After cleanStorageSpace, a fresh ledger on the same config finds no file.
    assertFalse(file().storageExists)
  }

  @Test def aFileLedgerLineCutShortByAStoppedRunIsSkipped(): Unit = {
    val ledger = file()
    ledger.createPersistStorage()
    ledger.addUriState(IndexableUriId("file:///docs/a.txt"), Retrieving, node("file:///docs/a.txt"))
    ledger.commitAndCloseConnection()
    // Appends a line as a stopped run could leave it: state id, time, URI and the start of the
    // XML, with no line end.
    Files.write(dir.resolve("file/ledger.txt"),
      s"""${Retrieving.id}\t2020-01-01 00:00:00.0\tfile:///docs/b.txt\t<crawl-url url="file:///do""".getBytes("UTF-8"), StandardOpenOption.APPEND)
    val reopened = file()
    assertEquals(None, reopened.getUriLastState(IndexableUriId("file:///docs/b.txt")))
    // Only a.txt counts as an unfinished Retrieving URI; the cut-short b.txt line counts for
    // nothing.
    assertEquals(List("file:///docs/a.txt"), reopened.getAllUnfinishedUri(Retrieving).flatMap(_.getUrl()).map(_.id))
  }

  /** Records one URI per state, then resumes and refreshes from the ledger that reopen gives. */
  private def requeue(ledger: PersistState, reopen: () => PersistState): Unit = {
    ledger.createPersistStorage()
    // One URI per state, its name built from the state; each is first recorded as Unretrieved with
    // XML, then given its state without XML.
    val states = Seq(Unretrieved, Retrieving, RetrievingError, RetrievedForOutput, Submitting, SubmittingError, Submitted)
    def uri(state: CrawlingState.Value) = s"file:///docs/$state.txt"
    for (state <- states) {
      ledger.addUriState(IndexableUriId(uri(state)), Unretrieved, node(uri(state)))
      if (state != Unretrieved) ledger.addUriState(IndexableUriId(uri(state)), state, "")
    }
    val resumed = reopen()
    // A def, so each use reads the connector queue again after the next initResumeRefresh.
    def queued = CrawlState.CrawlStateActions.getConnectorQueue.flatMap(_.getUrl()).map(_.id).toSet

    CrawlState.initResumeRefresh(resumed, Nil, ProgramModes.Resume)
    // Resume requeues the six URIs not yet Submitted.
    assertEquals(states.filter(_ != Submitted).map(uri).toSet, queued)
    // every requeued URI is back to Unretrieved, so a refresh now finds them plus the submitted one
    assertEquals(Some(Unretrieved), resumed.getUriLastState(IndexableUriId(uri(SubmittingError))))
    assertEquals(Some(Submitted), resumed.getUriLastState(IndexableUriId(uri(Submitted))))

    CrawlState.initResumeRefresh(resumed, Nil, ProgramModes.Refresh)
    // Refresh requeues all seven, the submitted one included.
    assertEquals(states.map(uri).toSet, queued)
    resumed.commitAndCloseConnection()
  }

  @Test def resumeAndRefreshRequeueTheUnfinishedUrisOfTheDatabase(): Unit = {
    val ledger = database()
    // The database and memory tests requeue from the very ledger they wrote; the file test below
    // closes it and reads a new ledger from the file alone.
    requeue(ledger, () => ledger)
  }

  @Test def resumeAndRefreshRequeueTheUnfinishedUrisInMemory(): Unit = {
    val ledger = memory()
    requeue(ledger, () => ledger)
  }

  @Test def resumeAndRefreshRequeueTheUnfinishedUrisOfAFormerRunsFile(): Unit = {
    val ledger = file()
    requeue(ledger, () => { ledger.commitAndCloseConnection(); file() })
  }
}
