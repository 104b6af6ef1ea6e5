package com.ibm.watson.crawler.connectorframeworkinputadapter

import scala.Stream.cons
import com.ibm.watson.crawler.common.{ConfiguredFilter, Logging}
import com.ibm.watson.crawler.common.Indexable
import com.ibm.watson.crawler.common.IndexableUriId
import com.ibm.watson.crawler.storageadapterinterface.CrawlingState._
import com.ibm.watson.crawler.connectorframeworkinputadapter.net.TwoWayChannel
import com.ibm.watson.crawler.connectorframeworkinputadapter.vxml._
import com.ibm.watson.crawler.common.storagedatatype._
import com.ibm.watson.crawler.connectorframeworkinputadapter.CrawlState.CrawlStateActions
import com.ibm.watson.crawler.connectorframeworkinputadapter.CrawlState.CrawlStateUtils
import com.ibm.watson.crawler.connectorframeworkinputadapter.CrawlState.replenishWorkForInputAdapter

/**
 * Provide the crawler with a stream of documents and document meta-data.
 */
case class StreamOfIndexables(
  /** A duplex communication interface with the connector */
  channel: TwoWayChannel,

  /**
   * TODO: replace this with an abstract interface to the Crawler's storage and
   * remove the hard dependency on the Crawler itself.
   */
  stateManager: CrawlState.type,

  /**
   * configuredFiltersAllow filters 'allows' (white) list. Any crawl node,
   * entering the InputAdapter that does not match this list will be
   * rejected.
   */
  filtersAllow: ConfiguredFilter.Filter = ConfiguredFilter(Nil))
  extends Logging
  with Serializable {

  /**
   * Obtain an awaited, ready Stream of ConnectorOutput.
   *
   * Stream is not a lazy list, so it evaluates the first item in the stream as part
   * of the construction of the stream.  Subsequent items in the stream are lazily
   * evaluated on demand.
   *
   * @return `Stream[ConnectorOutput]`
   */
  def connectorOutputStream(): Stream[ConnectorOutput] = {

    // Work is replenished before the pending check, so that check sees whatever new work this call
    // queued.
    replenishWorkForInputAdapter(channel)

    if (CrawlStateUtils.resultsPending) {

      val head: ConnectorOutput = ConnectorOutput(channel.readOneMessage())
      Logger.debug(s"""Head of connectorOutputStream is: ${head.toString take 200}...""")
      // The tail is by-name, so the recursive call runs only when the next element is forced. Each
      // forced element therefore replenishes work and rechecks pending results first.
      cons(head, connectorOutputStream())
    } else {
      // The stream ends at the first point where no results are pending, even if more work arrives
      // later.
      Stream.empty
    }
  }

  /**
   * Apply the configured filters to the supplied node.
   *
   * @return `true` if the node has no URL or if its URL passes the filters,
   * 	`false` if the URL in the node is rejected by the filters
   */
  def configuredFiltersAllowNode(node: ConnectorOutput)

  : Boolean = node.getUrl
    .forall( v => filtersAllow(v.toString))

  /**
   * Handle the case in which the incoming connector output node is
   * deemed to be a ReEnqueue instance: the node is put back on the
   * queue and its ledger state is reset to unretrieved.
   *
   * @param node The connector output node in question
   */
  private def reEnqueueTheNode(node: ReEnqueue): Unit = {
    // A ReEnqueue with no URL throws NoSuchElementException here.
    val url: IndexableUriId = node.getUrl.get
    if (TestIt.enabled) {
      TestIt.reEnqueue(url)
    }
    // The node is queued again before its ledger entry goes back to Unretrieved.
    CrawlStateActions.addNodeToQueue(node)
    CrawlStateActions.updateLedger(url, Unretrieved, node.crawlUrl.toString)
    Logger.debug(s"""Add node to backlog connector queue: \n${printer.formatNodes(node.crawlUrl)}.""")
  }

  /**
   * Handle the case in which the incoming connector output node is
   * deemed to be a error instance of some type.  This method is called as a part
   * of a filter chain and must return 'true' if this method determines
   * that the node is useful in a continuing Indexable stream.
   *
   * @param node The connector output node in question
   *
   * @return `true` if the node is should continue in the chain
   */
  private def nodeConnectorError(node: ConnectorOutput): Boolean = {
    val url = node.getUrl.getOrElse(t("URL not specified"))
    val noErrorMessage = t("Error not specified")

    // TODO: pick out specific errors (i.e. Unresolvable vs itemNotFound)
    // and handle appropriately
    node match {
      case e: ConnectorNodeError => {
        val error = e.getError.getOrElse(noErrorMessage)
        Logger.error(
          mf(t("There was a problem processing URL {0}: {1}"), url, error))
        if (Logger.isDebugEnabled) Logger.debug(e.toString)

        // A nonfatal error is exempted from the results stream,
        // so it is removed from the input adapter's pending nodes
        CrawlStateActions.removeNodeFromInputAdapterPending(e.crawlUrl,RetrievingError)
        // Both error kinds leave the node out of pending and mark it RetrievingError with an empty
        // detail string.
        CrawlStateActions.updateLedger(IndexableUriId(url.toString), RetrievingError, EmptyString)
        false
      }
      case e: FatalConnectorError => {
        val error = e.getError.getOrElse(noErrorMessage)
        Logger.error(
          mf(t("There was a problem with the connector when processing URL {0}: {1}"), url, error))
        if (Logger.isDebugEnabled) Logger.debug(e.toString)

        CrawlStateActions.removeNodeFromInputAdapterPending(e.crawlUrl,RetrievingError)
        CrawlStateActions.updateLedger(IndexableUriId(url.toString), RetrievingError, EmptyString)
        false
      }
      // Anything that is not an error continues down the chain.
      case _ => true
    }

  }
  /**
   * Filter for if the node is a ReEnqueue instance.

   * @return `false` if the node is a RE-enqueue type
   */
  private def nodeIsReEnqueue(node: ConnectorOutput): Boolean = {
    node match {
      case success: ReEnqueue => {
        reEnqueueTheNode(success)
        false
      }
      case _ => true
    }
  }

  private def logTheIncompleteNode(node: ConnectorOutput) = {
    Logger.debug(s"""No State change for :\n${node.toString.take(200)}...""")
  }

  /**
   * We have received an ConnectorOutput that represents a
   * CompleteConnectorOutput. We do the necessary state changes specific
   * to the type of CompleteConnectorOutput.
   */
  private def removeCompletedNodeFromPending(completeNode: ConnectorOutput): ConnectorOutput = {
    completeNode match {
      // Cases are tried in order, so a node that matches both notice patterns takes this branch.
      // Both branches make the same state change.
      case c: NoticeOfCompletionWithCompleteVXML => {
        val crawlUrl = c.crawlUrl
        //Moves node from inputAdapterPending to Retrieved
        CrawlStateActions.removeNodeFromInputAdapterPending(crawlUrl,Retrieved)
        CrawlStateActions.updateLedger(completeNode.getUrl.get, Retrieved, EmptyString)
      }
      case nocwovxml: NoticeOfCompletion => {
        val crawlUrl = nocwovxml.crawlUrl
        //Moves node from inputAdapterPending to Retrieved
        CrawlStateActions.removeNodeFromInputAdapterPending(crawlUrl,Retrieved)
        CrawlStateActions.updateLedger(completeNode.getUrl.get, Retrieved, EmptyString)
      }
      case c: CompleteVXML =>
        // A CompleteVXML only updates the ledger, recording its crawlUrl. It is not removed from
        // pending here.
        CrawlStateActions.updateLedger(completeNode.getUrl.get, Retrieved, completeNode.crawlUrl.toString)
      // Other node types pass through with no state change.
      case _ => ()
    }
    // The same node is returned so this step can sit in a map.
    return completeNode
  }

  /**
   * `Indexables` takes the complete, unfiltered output of the Connector,
   * formatted as stream of ConnectorOutput and steps through a logic
   * sequence to filter the noise from the signal in order to place the
   * good stuff into a format required by the Discovery System.
   *
   * `Indexables` draws input from `connectorOutput` to filter and
   * handle basic logic tasks by calling a sequence of "chained"
   * methods.
   *
   * @return Stream[Indexable]
   */
  def indexables(connectorOutput: Stream[ConnectorOutput]
                 = connectorOutputStream)
  : Stream[Indexable] = {

    // Every stage is lazy, so the ledger and queue updates happen only as the stream is consumed,
    // once per node because Stream memoizes. Errors are handled before the allow filter, so
    // errored nodes are recorded even when their URL would be rejected. Rejected URLs never reach
    // the ReEnqueue step, so they are not put back on the queue.
    connectorOutput
      .map(logWorkProgress("Complete, unfiltered output stream")(_))
      .filter(nodeConnectorError(_))
      .filter(configuredFiltersAllowNode(_))
      .filter(nodeIsReEnqueue(_))
      .map(logWorkProgress ( "ReEnqueues removed from stream")(_) )
      .map(node => removeCompletedNodeFromPending(node))
      .map(logWorkProgress("State changes made for completed nodes")(_))
      .filter(TestIt.testItModeAllowsMore(_)) // TestIt 'more' switch
      .filter(nodeIsIndexableConnectorOutput.isDefinedAt(_))
      .map(logWorkProgress("Filtered to pass on only IndexableConnectorOutputs")(_))
      .map(nodeIsIndexableConnectorOutput(_))
      .map(logWorkProgress("Type converted to IndexableConnectorOutput")(_))
      .map(CrawlData.extractFrom(_))
      .map(logWorkProgress("CrawlData extracted")(_))
      .filter(TestIt.filterSeedOnly(_)) // TestIt onlyAllowSeedThroughInputAdapter switch
  }

  private val nodeIsIndexableConnectorOutput: PartialFunction[ConnectorOutput, IndexableConnectorOutput] = {
    case node: IndexableConnectorOutput => node
  }
}
