/*
 * Shared type aliases, empty defaults and clock helpers for crawler storage: thread-safe maps from
 * indexable URIs to re-enqueue entries or timestamps, and an immutable connector queue.
 */
package com.ibm.watson.crawler.common

import java.sql.Timestamp
import java.util.{ Calendar, Date }

import com.ibm.watson.crawler.connectorframeworkinputadapter.vxml.ReEnqueue
import com.typesafe.config.Config

import scala.collection.concurrent.TrieMap
import scala.collection.immutable

package object storagedatatype {

  /**
    * Maps each indexable URI to the crawl URL to be re-enqueued
    */
  type UriToCrawlURL = TrieMap[IndexableUriId, ReEnqueue]

  /**
    * Maps each indexable URI to a timestamp
    */
  type IndexableToTimestamp = TrieMap[IndexableUriId, Long]

  type ConnectorQueue = immutable.List[ReEnqueue]

  /**
   * These are single shared mutable maps, so anything written into them is seen by every holder.
   */
  val EmptyUriToCrawlURL: UriToCrawlURL = TrieMap[IndexableUriId, ReEnqueue]().empty
  val EmptyIndexableToTimestampStructure: IndexableToTimestamp =
    TrieMap[IndexableUriId, Long]().empty
  /**
   * List[Nothing] still fits wherever a ConnectorQueue is expected, because List is covariant.
   */
  val EmptyConnectorQueue: immutable.List[Nothing] = immutable.List.empty
  val EmptyString: String = ""
  val DefaultDBAdapterConfig: Option[Config] = None

  /**
   * Declared as def, so each call reads the clock afresh rather than caching one instant.
   */
  def calendar: Calendar = Calendar.getInstance()

  def now: Date = calendar.getTime

  def CurrentTime: Timestamp = new Timestamp(now.getTime)
}
