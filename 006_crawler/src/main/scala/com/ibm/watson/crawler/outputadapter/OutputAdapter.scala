package com.ibm.watson.crawler.outputadapter

import com.ibm.watson.crawler.common.{ Indexable, IndexableUriId, Logging }

import scala.util.Try

/**
 * OutputAdapterResult wraps the response result from sending
 * a document to the output destination
 */
trait OutputAdapterResult[ResponseType] {

  def isSuccess: Boolean

  def isFailure: Boolean = !isSuccess

  val uniqueUri: IndexableUriId

  val response: ResponseType
}

/**
 * Failure result whose response is the error text.
 */
case class OutputAdapterResultError(uniqueUri: IndexableUriId, errorMessage: Option[String] = None) extends OutputAdapterResult[String] {

  val isSuccess: Boolean = false

  def getMessage: String = errorMessage.getOrElse("No Defined Error Message")

  /**
   * A missing message falls back to the default text.
   */
  val response: String = getMessage
}

case class OutputAdapterResultShutdown(uniqueUri: IndexableUriId) extends OutputAdapterResult[String] with Logging {

  val isSuccess: Boolean = false

  /**
   * Must stay above response, which copies this value at construction; declared lower, response
   * would be null. Reassigning it later changes getMessage but not response.
   */
  var errorMessage: String = mf(t("ID: {0} was not processed because the crawler received a shutdown"), uniqueUri)

  def getMessage: String = errorMessage

  val response: String = getMessage
}

/**
 * The output adapter interface can have different implementations
 * based on the preferred output.
 */
trait OutputAdapter extends Logging {

  /**
   * Sends the indexable to the output destination.
   */
  def send(indexable: Indexable): Try[OutputAdapterResult[_]]

  /**
   * By default does nothing. Allows the output adapter
   * to do any setup.
   */
  def setup(): Unit = {}

  /**
   * Clean up the output adapter
   */
  def teardown() = {}

}

trait OutputAdapterFatalConfigException
