/*
 * Runs each program mode end to end on a CrawlFixture tree in a child JVM, then checks what the
 * test output adapter wrote and what the ledger recorded. The resume, refresh and restart tests
 * start from a finished crawl and delete its output files. They then check only what the later run
 * sends again.
 */
package com.ibm.watson.crawler.connectorframeworkinputadapter

import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

import com.ibm.watson.crawler.{CrawlFixture, CrawlerProcess}
import com.ibm.watson.crawler.common.IndexableUriId
import com.ibm.watson.crawler.storageadapterinterface.CrawlingState._

class CrawlModesTest {

  /**
   * Needs exactly one output file per name, and for each name a file holding its URI and the last
   * word of its text, e.g. b.txt must match a file with its file: URI and "more".
   */
  private def assertOutputHolds(fixture: CrawlFixture, names: String*): Unit = {
    val outputs = fixture.outputFiles
    assertEquals(outputs.mkString("\n"), names.size, outputs.size)
    for (name <- names)
      assertTrue(name, outputs.exists(o => o.contains(fixture.uri(name)) && o.contains(fixture.files(name).split(" ").last)))
  }

  @Test def crawlWritesOneOutputFilePerDocument(): Unit = {
    val fixture = new CrawlFixture
    val result = fixture.run("crawl")
    assertEquals(result.output, 0, result.exitCode)
    assertOutputHolds(fixture, fixture.files.keys.toSeq: _*)
    assertEquals(Some(Submitted), fixture.lastState("b.txt"))
    // directories are only retrieved, their entries enqueued
    assertEquals(Some(Retrieved), fixture.lastState("sub/"))
  }

  @Test def testItShowsAtMostLimitEnqueuedUrls(): Unit = {
    val fixture = new CrawlFixture
    val result = fixture.run("testit", "-l", "2")
    assertEquals(result.output, 0, result.exitCode)
    assertTrue(result.output.contains(s"Configuring crawler to run Test-It on seed URL ${fixture.tree.toUri}"))
    // Exactly two Test-It lines are expected with -l 2.
    assertEquals(result.output, 2, result.output.split("\n").count(_.startsWith("Test-It crawled: ")))
    // the seed is a directory, which is no document; nothing else may reach the output
    assertEquals(Nil, fixture.outputFiles)
  }

  @Test def resumeAndRefreshAfterAnInterruptedLedger(): Unit = {
    val fixture = new CrawlFixture
    assertEquals(0, fixture.run("crawl").exitCode)
    // as if the crawl had stopped while a.txt was being uploaded and sub/c.txt retrieved
    fixture.withLedger { ledger =>
      // Rewinds two URIs to unfinished states; b.txt stays Submitted.
      ledger.addUriState(IndexableUriId(fixture.uri("a.txt")), Submitting, "")
      ledger.addUriState(IndexableUriId(fixture.uri("sub/c.txt")), Retrieving, "")
    }
    // Clears the first crawl's output so only documents of the next run are counted.
    Files.list(fixture.output).forEach(p => Files.delete(p))

    val resume = fixture.run("resume")
    assertEquals(resume.output, 0, resume.exitCode)
    // Only the two rewound URIs are sent again; b.txt, still Submitted, is not.
    assertOutputHolds(fixture, "a.txt", "sub/c.txt")
    assertEquals(Some(Submitted), fixture.lastState("a.txt"))

    Files.list(fixture.output).forEach(p => Files.delete(p))
    // Refresh sends every document again, submitted ones included.
    val refresh = fixture.run("refresh")
    assertEquals(refresh.output, 0, refresh.exitCode)
    assertOutputHolds(fixture, fixture.files.keys.toSeq: _*)
  }

  @Test def resumeWithoutALedgerIsRefused(): Unit = {
    val result = new CrawlFixture().run("resume")
    // A fresh fixture has no ledger yet, so resume exits with 128 and names
    // StorageAdapterDoesNotExists.
    assertEquals(128, result.exitCode)
    assertTrue(result.output, result.output.contains("StorageAdapterDoesNotExists"))
  }

  @Test def restartCrawlsAgain(): Unit = {
    val fixture = new CrawlFixture
    assertEquals(0, fixture.run("crawl").exitCode)
    Files.list(fixture.output).forEach(p => Files.delete(p))
    val result = fixture.run("restart")
    assertEquals(result.output, 0, result.exitCode)
    assertOutputHolds(fixture, fixture.files.keys.toSeq: _*)
  }

  @Test def aSeedAttributeGivenAsANumberIsCrawled(): Unit = {
    val fixture = new CrawlFixture
    // Overwrites the fixture's seed file before the run, adding an attribute whose value is the
    // number 3 rather than a string.
    CrawlerProcess.write(fixture.dir.resolve("seed.conf"),
      s"""seed { attribute = [{ name = "url", value = "${fixture.tree.toUri}" }, { name = "depth", value = 3 }] }""")
    val result = fixture.run("crawl")
    assertEquals(result.output, 0, result.exitCode)
    assertOutputHolds(fixture, fixture.files.keys.toSeq: _*)
  }

  @Test def aUrlTheConnectorCannotReadIsRecordedAsAnError(): Unit = {
    val fixture = new CrawlFixture
    // A symbolic link to a file that does not exist: the crawl still exits 0, the output count
    // stays at the three readable files, and the link's URI ends in RetrievingError.
    Files.createSymbolicLink(fixture.tree.resolve("gone.txt"), fixture.dir.resolve("missing.txt"))
    val result = fixture.run("crawl")
    assertEquals(result.output, 0, result.exitCode)
    assertOutputHolds(fixture, fixture.files.keys.toSeq: _*)
    assertEquals(Some(RetrievingError), fixture.lastState("gone.txt"))
  }
}
