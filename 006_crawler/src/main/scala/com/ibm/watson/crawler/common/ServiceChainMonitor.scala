/*
 * Hands out sequential tracking ids for chained service calls and logs each call's status as it
 * moves from initiated to completed or failed. A caller gets an id from generateNextId, and mixing
 * in Tracking turns a Try result into a Completed or Failed update, which update matches and logs.
 * The only shared state is an atomic counter, so concurrent callers get distinct ids.
 */
package com.ibm.watson.crawler.common

import java.util.concurrent.atomic.AtomicInteger

import scala.util.{Failure, Success, Try}

/**
  * Keeps track of chained service calls by tracking id and logs their status updates.
  */
object ServiceChainMonitor extends Logging {
  type TrackingId = Int

  sealed trait Ack {
    val id: TrackingId
  }

  case class Initiated(id: TrackingId) extends Ack

  case class Completed(id: TrackingId) extends Ack

  case class Failed(id: TrackingId) extends Ack

  /**
   * Starts at 0, and getAndIncrement wraps to negative ids after Int.MaxValue.
   */
  private val nextId = new AtomicInteger()

  /**
    *
    * @param ackStatus containing the tracking id and status
    * @param result optional value carried with the status
    */
  case class ServiceCallInfo(ackStatus: Ack, result: Option[Any] = None) {
    override def toString = s"[ Id: ${ackStatus.id}, Status: ${ackStatus.getClass.getSimpleName}, Value: ${result.getOrElse("None")} ]"
  }

  def generateNextId(startingValue: String): TrackingId = {
    val id: TrackingId = nextId.getAndIncrement()
    val info = ServiceCallInfo(Initiated(id), Some(startingValue))
    Logger.debug(s"Tracking of $id: $info")
    Logger.debug(s"Initiated Service calls with $info")
    id
  }

  def update(updated: ServiceCallInfo) = {
    updated match {
      // Left and Right must be matched before the general Completed case, which would otherwise
      // catch them; only that general case cuts the text to 500 characters.
      case ServiceCallInfo(Completed(id), Some(msg: Left[_, _])) => Logger.debug(s"Completed service call for $id with result: **No result got back from ${msg.a}**")

      case ServiceCallInfo(Completed(id), Some(msg: Right[_, _])) => Logger.debug(s"Completed service call for $id with result: **${msg.b}**")

      case ServiceCallInfo(Completed(id), result) => Logger.debug(s"Completed service call for $id with result: **${result.getOrElse("None").toString.take(500)}**")

      case ServiceCallInfo(Failed(_), _) => Logger.warn(mf(t("Failed Service call:\n {0}"), updated))

      // Reached by Initiated, which no case above handles.
      case _ => Logger.warn(t("No status matched the service call."))
    }
  }

  def isCurrentlyProcessing(info: ServiceCallInfo): Boolean = info.ackStatus match {
    case Initiated(_) => true
    case _ => false
  }

}

trait Tracking[Out] {

  import ServiceChainMonitor._

  /**
   * Success becomes Completed carrying the value, and Failure becomes Failed carrying the
   * exception.
   */
  def updateTracking(id: TrackingId, result: Try[Out]) = {
    result match {
      case Success(s) => sendUpdate(Completed(id), Some(s))

      case Failure(f) => sendUpdate(Failed(id), Some(f))
    }
  }

  def sendUpdate(ackStatus: Ack, value: Some[_]) = update(ServiceCallInfo(ackStatus, value))
}
