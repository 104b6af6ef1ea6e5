/*
 * Sends one Indexable at a time to the Orchestration Service by HTTP POST and turns the JSON reply
 * into an OrchestrationServiceResponse. invoke builds the request payload once, then hands an
 * attempt closure to ExponentialBackoffRetryManager. Each attempt builds an authenticated request,
 * executes it, sorts the outcome into parsed JSON or one of the two error types below, updates
 * tracking and releases the connection. HttpResponseRetryHandler decides which failures earn
 * another attempt.
 */
package com.ibm.watson.crawler.orchestrationserviceoutputadapter.oneatatime

import com.ibm.watson.crawler.common.{ Indexable, Logging, Service, Tracking }
import com.ibm.watson.crawler.common.ServiceChainMonitor.TrackingId
import com.ibm.watson.crawler.configuration.BuildInfo
import com.ibm.watson.crawler.orchestrationserviceoutputadapter.OrchestrationServiceConfig
import com.ibm.watson.crawler.outputadapter.{ Http, HttpErrorResponseException, Retriable }
import com.ibm.watson.crawler.retry.ExponentialBackoffRetryManager
import com.ibm.watson.crawler.retry.ExponentialBackoffRetryManager.{ ExceptionHandler, FailPermanently, RetryAgain }
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.ContentType
import org.apache.http.impl.client.{ CloseableHttpClient, HttpClients }
import org.apache.wink.json4j.JSONObject
import scala.concurrent.duration.DurationInt
import scala.util.{ Failure, Success, Try }

case class OrchestrationServiceUploadService(orchestrationServiceConfig: OrchestrationServiceConfig, httpClient: CloseableHttpClient = HttpClients.createDefault)
    extends Service[Indexable, OrchestrationServiceResponse] with Tracking[OrchestrationServiceResponse] with Logging {
  /**
   * Plain concatenation, so BaseUrl and Endpoint must supply any separating slash themselves.
   */
  val url = s"${orchestrationServiceConfig.BaseUrl}${orchestrationServiceConfig.Endpoint}"

  def buildRequest(orchRequest: OrchestrationServiceRequest) = {
    val httpRequest = Http.authenticate(new HttpPost(url), orchestrationServiceConfig.Credentials)
    httpRequest setEntity orchRequest.toEntity
    httpRequest.setHeader("User-Agent", userAgent)
    httpRequest.setHeader("Accept", ContentType.APPLICATION_JSON.getMimeType)
    if (orchestrationServiceConfig.LearningOptOut) {
      httpRequest.setHeader("X-Watson-Learning-Opt-Out", "1")
    }
    httpRequest
  }

  private def safelyParseJson(json: String): Try[JSONObject] =
    Try(new JSONObject(json))

  /**
   * Partial function deciding whether an exception is transient. If so, we retry again.
   */
  object HttpResponseRetryHandler {
    /**
     * Only an ErrorResponse wrapping an HttpErrorResponseException whose failureResponse is
     * Retriable is retried; every other throwable, including ResponseParseError, fails
     * permanently.
     */
    def apply(): ExceptionHandler = {
      case e: ErrorResponse => e.cause match {
        case causeEx: HttpErrorResponseException =>
          val httperror = causeEx.failureResponse
          Logger.trace("Exception handler failure is a " + httperror.getClass.toString())
          if (httperror.isInstanceOf[Retriable]) RetryAgain
          else FailPermanently
        case unmatched: Throwable =>
          Logger.trace("Unknown error response is a " + unmatched.getClass.toString())
          FailPermanently
      }
      case unmatched: Throwable =>
        Logger.trace("Unknown exception handler failure is a " + unmatched.getClass.toString())
        FailPermanently
    }
  }

  override def invoke(in: Indexable, id: TrackingId) = {
    val orchRequest = OrchestrationServiceRequest(in, orchestrationServiceConfig)

    ExponentialBackoffRetryManager.retry[OrchestrationServiceResponse](
      orchestrationServiceConfig.Retry.MaxAttempts,
      orchestrationServiceConfig.Retry.Delay.seconds,
      orchestrationServiceConfig.Retry.ExponentBase,
      HttpResponseRetryHandler(), () => {
        // A new HttpPost and entity are built for each attempt, because the previous attempt's
        // request had its connection released.
        val httpRequest = buildRequest(orchRequest)

        Logger.debug(s"Sending request for Id: $id (${in.uniqueURI}) to Orchestration Service: $httpRequest")

        // Wrapping execute in Try turns thrown I/O errors into a Failure, which then lands in the
        // ErrorResponse branch below.
        val possibleResponse = Try(httpClient.execute(httpRequest))

        val possibleOkResponse = possibleResponse.flatMap(Http.statusOkResponse)

        // The body is read whether or not the status check passed, so an ErrorResponse can carry
        // the server's error text.
        val possibleAnyResponseBody = possibleResponse.flatMap(Http.responseToString)

        // Examples: a failed status check with a readable body gives ErrorResponse(Success(body));
        // a passed check with an unreadable body gives ResponseParseError; a readable body that is
        // not valid JSON yields the JSONObject exception itself.
        val possibleGoodJson = (possibleOkResponse, possibleAnyResponseBody) match {
          case (Success(_response), Success(json)) =>
            safelyParseJson(json)
          case (Success(_response), Failure(parseEx)) =>
            Failure(new ResponseParseError(parseEx))
          case (Failure(respEx), body) =>
            /*
             * By default, this is escalated as a permanent failure, "FailPermanently".
             */
            Failure(new ErrorResponse(body, respEx))
        }

        val result = possibleGoodJson map { json =>
          OrchestrationServiceResponse(json, in.uniqueHashId, in.uniqueURI)
        }

        // Tracking is updated on every attempt, success or failure, before the retry manager
        // decides what comes next.
        updateTracking(id, result)

        httpRequest.releaseConnection()

        result
      }
    )
  }

  def userAgent = _userAgent

  /**
   * Example: with only jvm statistics enabled this reads programName/version (java.vendor=...;
   * java.version=...); with none enabled it is just programName/version.
   */
  private lazy val _userAgent = {
    val jvmProperties = if (orchestrationServiceConfig.sendStatistics.jvm) List("java.vendor", "java.version") else List()
    val osProperties = if (orchestrationServiceConfig.sendStatistics.os) List("os.arch", "os.name", "os.version") else List()
    val properties = jvmProperties ++ osProperties
    val stats = if (properties.isEmpty) "" else {
      val versions = properties.map { prop => (prop, System getProperty prop) }.toMap
      val versionsForAgent = versions.map { case (k, v) => k+"="+v }.mkString("; ")
      " ("+versionsForAgent+")"
    }
    s"${BuildInfo.programName}/${BuildInfo.version}$stats"
  }

  trait OrchestrationServiceError
  /**
   * The message embeds the cause's localized message, and body holds either the response text or
   * the failure from reading it.
   */
  class ErrorResponse(val body: Try[String], val cause: Throwable) extends RuntimeException(mf(t("The Orchestration Service response indicated an error. {0}"), cause.getLocalizedMessage), cause) with OrchestrationServiceError
  class ResponseParseError(cause: Throwable) extends RuntimeException(t("The Orchestration Service indicated a success, but the response body was malformed."), cause) with OrchestrationServiceError
}
