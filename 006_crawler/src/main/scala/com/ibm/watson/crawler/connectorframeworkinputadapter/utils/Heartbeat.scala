/*
 * Periodically logs crawl progress: each pass of a blocking loop reads the shared output counters
 * and the sizes of the connector queue and both pending collections, then logs them with their
 * change since the previous pass. The previous values live in local variables, so each call to
 * apply starts its deltas from zero. The loop only ends when its thread is interrupted, so callers
 * should run it on a dedicated thread. ConnectorStats supplies the counter fields from the crawl
 * state.
 */
package com.ibm.watson.crawler.connectorframeworkinputadapter.utils

import java.util.concurrent.atomic.AtomicLong

import com.ibm.watson.crawler.connectorframeworkinputadapter.CrawlState.CrawlStateActions._
import com.ibm.watson.crawler.connectorframeworkinputadapter.CrawlState.Logger

/**
 * The loop reads the queue and pending sizes afresh on each pass; the counters are shared
 * AtomicLong references.
 */
object Heartbeat extends ConnectorStats {

  /**
   * Fallback pause between passes: 1 * 1000 = 1000 ms.
   */
  private val WaitTime = 1 * 1000 // ms

  /**
   * -1 means unset; any value of zero or below also falls back to WaitTime.
   */
  var HeartbeatWaitTime : Int = -1

  var heartbeatThread : Option[Thread] = None

  /**
   * Formats a change with a down or up arrow plus its magnitude, e.g. -3 gives the down arrow then
   * "3" and 0 gives "0".
   */
  def addSign(change : Long) = {
    val decreasedSign = "\u2B07\uFE0E "
    val increasedSign = "\u2B06 \uFE0E"
    if(change < 0)
      s"$decreasedSign${math.abs(change)}"
    else if(change > 0)
      s"$increasedSign$change"
    else
      s"0"
  }

  def apply() : Unit = {
    var prevQueueSize = 0L
    var prevInputSize = 0L
    var prevOutputSize = 0L
    var prevTotalEnqueued = 0L
    var prevAllSuccessful = 0L
    var prevAllFailure = 0L

    // Prefixes non-negative deltas with "+", e.g. 5 gives "+5" and 0 gives "+0"; negatives keep
    // their own minus sign.
    def sign(n: Long) = if(n < 0) n else s"+$n"
    try {
      while (true) {
        val totalEnqueued = totalEnqueuedUrls.get
        val allSuccessful = totalSuccessfullyOutput.get
        val allFailure = totalOutputFailure.get
        val connectorQueueSize = getConnectorQueue.size
        val pendingFromInputAdapterSize = getPendingFromInputAdapter.size
        val pendingFromOutputAdapterSize = getPendingFromOutputAdapter.size
        // On the first pass every previous value is zero, so each delta equals the current value.
        val items = List(
          ("Connector Queue", connectorQueueSize, connectorQueueSize - prevQueueSize),
          ("Pending from Input", pendingFromInputAdapterSize, pendingFromInputAdapterSize - prevInputSize),
          ("Pending from Output", pendingFromOutputAdapterSize, pendingFromOutputAdapterSize - prevOutputSize),
          ("Total Successfully Output", allSuccessful, allSuccessful - prevAllSuccessful),
          ("Total Output Failure", allFailure, allFailure - prevAllFailure),
          ("Total Enqueued", totalEnqueued, totalEnqueued- prevTotalEnqueued)
        )
        val logline = items.map({
          case (text, current, delta) =>
            s"$text: $current (${sign(delta)})"
        }).mkString(", ")
        if(Logger.isDebugEnabled)
          Logger.debug(s"Heartbeat: $logline")

        // Saved only after logging so the next pass's deltas measure one interval.
        prevQueueSize = connectorQueueSize
        prevTotalEnqueued = totalEnqueued
        prevInputSize = pendingFromInputAdapterSize
        prevOutputSize = pendingFromOutputAdapterSize
        prevAllSuccessful = allSuccessful
        prevAllFailure = allFailure

        // the configured heartbeat_wait_time (set by Configurator), else one second
        Thread.sleep(if (HeartbeatWaitTime > 0) HeartbeatWaitTime else WaitTime)
      }
    } catch {
      // Interruption, normally during the sleep, is the only exit; other exceptions propagate out
      // of apply.
      case e  : InterruptedException =>
        Logger.trace("Heartbeat interrupted, flatlining...")
    }
  }
}

// Defaults take their values from the current crawl state
case class ConnectorStats(
                           connectorQueueSize : Int = getConnectorQueue.size,
                           pendingFromInputAdapterSize : Int = getPendingFromInputAdapter.size,
                           pendingFromOutputAdapterSize : Int = getPendingFromOutputAdapter.size,
                           totalEnqueuedUrls: AtomicLong = getTotalEnqueuedUrls,
                           totalSuccessfullyOutput: AtomicLong = getTotalSuccessfullyOutput,
                           totalOutputFailure: AtomicLong = getTotalOutputFailure
                         )
