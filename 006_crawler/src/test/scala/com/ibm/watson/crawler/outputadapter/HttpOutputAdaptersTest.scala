/*
 * Crawls the fixture tree through the Discovery, Orchestration and WEX HTTP output adapters,
 * against an HttpServicesStandIn on a free loopback port. It then checks the documents and request
 * lines the server recorded, along with the ledger states. Each test starts its own server, and
 * the After method stops it. The retry tests rely on the fixture's retry settings: three attempts
 * with no waiting.
 */
package com.ibm.watson.crawler.outputadapter

import scala.collection.JavaConverters._

import org.junit.Assert._
import org.junit.{After, Test}

import com.ibm.watson.crawler.CrawlFixture
import com.ibm.watson.crawler.common.Indexable
import com.ibm.watson.crawler.configuration.GlobalConfig
import com.ibm.watson.crawler.wexoutputadapter.WEXOutputAdapter
import com.ibm.watson.crawler.storageadapterinterface.CrawlingState._
import standin.{HttpServicesStandIn, Stored}

class HttpOutputAdaptersTest {
  private var server: HttpServicesStandIn = _

  /**
   * Port 0 lets the system pick a free port, and the result is the base URL the adapter configs
   * are built on; busy makes that many first uploads fail with 503.
   */
  private def start(busy: Int = 0) = { server = new HttpServicesStandIn(0, "crawler", "secret", busy = busy).start(); s"http://127.0.0.1:${server.boundPort}" }

  /**
   * server is null when a test never started one or stopped it itself.
   */
  @After def stop(): Unit = if (server != null) server.stop()

  private def discovery(base: String, password: String = "secret", checkForCompletion: Boolean = false) =
    s"""class = "com.ibm.watson.crawler.discoveryserviceoutputadapter.DiscoveryServiceOutputAdapter"
       |discovery_service { base_url = "$base/discovery", environment_id = env, collection_id = docs, api_version = "2017-11-07"
       |  check_for_completion = $checkForCompletion, credentials { username = crawler, password = "$password" } }""".stripMargin

  private def orchestration(base: String, password: String = "secret") =
    s"""class = "com.ibm.watson.crawler.orchestrationserviceoutputadapter.oneatatime.OrchestrationServiceOutputAdapter"
       |orchestration_service { base_url = "$base/orchestration", endpoint = "/v1/index_document", http_timeout = 30
       |  config_file = "orchestration.json", credentials { username = crawler, password = "$password" } }""".stripMargin

  private def crawl(fixture: CrawlFixture): Unit = {
    // Every crawl writes the orchestration configuration file first, whichever adapter is used;
    // dry_run is the marker the orchestration test looks for in the stored config part.
    com.ibm.watson.crawler.CrawlerProcess.write(fixture.dir.resolve("orchestration.json"), """{"retrieve_and_rank": {"dry_run": true}}""")
    val result = fixture.run("crawl")
    assertEquals(result.output, 0, result.exitCode)
  }

  private def stored(service: String) = server.documents.asScala.filter(_.service == service).toList

  /**
   * Needs as many stored documents as fixture files, and every file's text in one of them, read
   * through content.
   */
  private def assertEveryDocumentStored(fixture: CrawlFixture, service: String, content: Stored => String): Unit = {
    val docs = stored(service)
    assertEquals(docs.toString, fixture.files.size, docs.size)
    for (text <- fixture.files.values) assertTrue(text, docs.exists(d => content(d).contains(text)))
  }

  /**
   * Throws when the stored document has no file part.
   */
  private def fileText(d: Stored) = new String(d.file.get, "UTF-8")

  @Test def crawlToTheDiscoveryService(): Unit = {
    val fixture = new CrawlFixture(discovery(start(), checkForCompletion = true))
    crawl(fixture)
    assertEveryDocumentStored(fixture, "discovery", fileText)
    // The metadata JSON sent with each upload holds the file: URI as sourceUrl.
    assertTrue(stored("discovery").forall(d => d.fields("metadata").contains("\"sourceUrl\":\"file:")))
    // each upload was followed by a status check
    assertEquals(3, server.requests.asScala.count(_.startsWith("GET /discovery/v1/environments/env/collections/docs/documents/")))
    assertEquals(Some(Submitted), fixture.lastState("a.txt"))
  }

  @Test def crawlToTheOrchestrationService(): Unit = {
    val fixture = new CrawlFixture(orchestration(start()))
    crawl(fixture)
    assertEveryDocumentStored(fixture, "orchestration", fileText)
    assertTrue(stored("orchestration").forall(_.fields("config").contains("dry_run")))
  }

  @Test def crawlToWex(): Unit = {
    val base = start()
    val fixture = new CrawlFixture(
      s"""class = "com.ibm.watson.crawler.wexoutputadapter.WEXOutputAdapter"
         |wex { velocity_url = "$base/wex/vivisimo/cgi-bin/velocity", collection = docs, credentials { username = crawler, password = secret } }""".stripMargin,
      Map("a & b.txt" -> "delta text"))
    crawl(fixture)
    // WEX gets no file part; the text is the crawl-data element inside the stored crawl-url XML.
    assertEveryDocumentStored(fixture, "wex", d => (scala.xml.XML.loadString(d.fields("crawl-url")) \ "crawl-data").text)
    // Documents are stored under their url attribute, so the ids must equal the fixture's URIs.
    assertEquals(fixture.files.keys.map(fixture.uri).toSet, stored("wex").map(_.id).toSet)
  }

  @Test def anUnreachableWexServerGivesAFailure(): Unit = {
    // The server is stopped before use, so nothing listens on its port; null keeps the After
    // method from stopping it again.
    val base = start(); server.stop(); server = null
    val fixture = new CrawlFixture(
      s"""class = "com.ibm.watson.crawler.wexoutputadapter.WEXOutputAdapter"
         |wex { velocity_url = "$base/wex/vivisimo/cgi-bin/velocity", collection = docs, credentials { username = crawler, password = secret } }""".stripMargin)
    // The adapter is built in this JVM from the fixture's config and called directly, and it is
    // torn down even if the assertion fails.
    val adapter = WEXOutputAdapter(GlobalConfig(fixture.conf.toString))
    try assertTrue(adapter.send(Indexable(fixture.uri("a.txt"), "", Nil)).isFailure) finally adapter.teardown()
  }

  @Test def aBusyServiceIsRetried(): Unit = {
    val fixture = new CrawlFixture(discovery(start(busy = 2)))
    crawl(fixture)
    // With busy = 2, two uploads get 503 and are retried, so three documents are stored after five
    // POSTs.
    assertEquals(3, stored("discovery").size)
    assertEquals(5, server.requests.asScala.count(_.startsWith("POST ")))
    assertEquals(Some(Submitted), fixture.lastState("sub/c.txt"))
  }

  @Test def aRefusedSignInIsNotRetried(): Unit = {
    val fixture = new CrawlFixture(orchestration(start(), password = "wrong"))
    crawl(fixture)
    assertEquals(Nil, stored("orchestration"))
    // Each document gets a 401 and exactly one POST, so three POSTs for three files show no retry;
    // a.txt ends in SubmittingError.
    assertEquals(3, server.requests.asScala.count(_.startsWith("POST ")))
    assertEquals(Some(SubmittingError), fixture.lastState("a.txt"))
  }
}
