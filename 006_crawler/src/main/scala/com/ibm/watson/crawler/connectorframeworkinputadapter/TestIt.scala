package com.ibm.watson.crawler.connectorframeworkinputadapter

import scala.collection.mutable
import com.ibm.watson.crawler.common._
import com.ibm.watson.crawler.connectorframeworkinputadapter.vxml._

/**
  * Contains state used in the "Test It" mini-crawl in the GUI.
  */
object TestIt extends Logging {

  private var testItEnabled: Boolean = false
  private var testItLimit: Int = 5
  private var originalSeedUrl: IndexableUriId = new IndexableUriId("")
  /**
   * Every URL reported as crawled is held here. The limit counts this queue's size, not distinct
   * URLs, so a re-enqueued URL counts again.
   */
  private val urlQueue = mutable.Queue[IndexableUriId]()

  /**
    * Enable the Test It mode (reset() disables it again)
    */
  def setEnabled(): Unit = testItEnabled = true

  /**
    * Update the maximum number of pages it takes to end the crawl.
    * Defaults to 5.
    * @param limit
    */
  def setLimit(limit: Int): Unit = testItLimit = limit

  /**
    * Set the seed URL that will configure the starting point of the crawl.
    * @param seed
    */
  def setSeedUrl(seed: IndexableUriId): Unit = {
    println(mf(t("Configuring crawler to run Test-It on seed URL {0}"), seed))
    originalSeedUrl = seed
  }

  /**
    * Return whether Test It mode is enabled.
    * @return true if enabled, false otherwise.
    */
  def enabled: Boolean = testItEnabled

  def disabled: Boolean = !enabled

  /**
    * Returns then number of pages Test It will index.
    */
  def limit: Int = testItLimit

  def seedUrl: IndexableUriId = originalSeedUrl

  /**
   * Custom filter for use in test-it mode.
   * Requires that the incoming Indexable exactly match the seed URL configured
   * for this TestIt instance.
    * @param indexable the item for which the filter will decide inclusion/exclusion
   * @return
   */
  def filterSeedOnly(indexable: Indexable): Boolean = {
    // Outside Test It mode every indexable passes. Inside it, only one whose uniqueURI equals the
    // seed passes.
    if (enabled)
      indexable.uniqueURI == seedUrl
    else true
  }

  /**
    * Make decisions on modifying crawler scope in case we're in TestIt mode.
    * This is a way to force a crawl to stop at a certain number of pages.
    * @param completeNode the node to be indexed
    * @return
    */
  def testItModeAllowsMore(completeNode: ConnectorOutput): Boolean = {

    // completeNode is not consulted; only the count of crawled URLs decides.
    if (enabled) {
      workRemaining

    } else
      true // not in test-it mode
  }

  def queueSize: Int = urlQueue.size

  /**
   * Example: with a limit of 5 and 3 URLs queued this gives 2. It reaches zero or below once the
   * queue reaches the limit.
   */
  def remaining: Int = testItLimit - queueSize

  def workRemaining: Boolean = remaining > 0

  def reEnqueue(url: IndexableUriId): Unit = addCrawledUrl(url)

  def addCrawledUrl(url: IndexableUriId): Unit = {
    println(mf(t("Test-It crawled: {0}"), url))
    urlQueue.enqueue(url)
  }

  /**
   * The limit and seed URL keep their values; only the mode flag and the crawled queue are
   * cleared.
   */
  def reset(): Unit = {
    testItEnabled = false
    urlQueue.clear
  }
}
