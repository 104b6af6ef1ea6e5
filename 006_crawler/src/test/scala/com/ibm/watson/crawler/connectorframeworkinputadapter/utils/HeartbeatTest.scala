/*
 * Starts Heartbeat on its own thread with a short wait and captures the messages logged through
 * the log4j logger of the Logging class. It checks that the pending count in each line follows the
 * shared map of URIs pending from the output adapter, with the change since the previous line in
 * brackets.
 */
package com.ibm.watson.crawler.connectorframeworkinputadapter.utils

import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import org.apache.log4j.{AppenderSkeleton, Level}
import org.apache.log4j.spi.LoggingEvent
import org.junit.Assert._
import org.junit.Test

import com.ibm.watson.crawler.common.{IndexableUriId, Logging}
import com.ibm.watson.crawler.connectorframeworkinputadapter.CrawlState.CrawlStateActions.getPendingFromOutputAdapter

class HeartbeatTest {

  @Test def eachLineShowsThePendingSizeOfItsPass(): Unit = {
    val lines = new LinkedBlockingQueue[String]()
    val logger = org.apache.log4j.Logger.getLogger(classOf[Logging])
    val appender = new AppenderSkeleton {
      def append(event: LoggingEvent): Unit = lines.add(event.getRenderedMessage)
      def close(): Unit = ()
      def requiresLayout(): Boolean = false
    }
    logger.addAppender(appender)
    logger.setLevel(Level.DEBUG)
    Heartbeat.HeartbeatWaitTime = 20
    val thread = new Thread(() => Heartbeat())
    val id = IndexableUriId("file:/pending.txt")
    try {
      thread.start()
      assertTrue(lines.poll(5, TimeUnit.SECONDS).contains("Pending from Output: 0 (+0)"))
      getPendingFromOutputAdapter.put(id, 0L)
      // Reads up to 100 further lines, stopping early when none arrives within five seconds.
      val later = Iterator.continually(lines.poll(5, TimeUnit.SECONDS)).takeWhile(_ != null).take(100)
      assertTrue(later.exists(_.contains("Pending from Output: 1 (+1)")))
    } finally {
      thread.interrupt()
      thread.join()
      getPendingFromOutputAdapter.remove(id)
      logger.removeAppender(appender)
    }
  }
}
