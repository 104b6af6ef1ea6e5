/*
 * Uploads documents to a Discovery Service collection over HTTP and, when configured, polls the
 * document's status until the service reports it available. invoke sends a POST through
 * uploadIndexable, and each attempt's HTTP result goes through validateResponse to become a parsed
 * response or one of the companion's error types. With checkForCompletion set, checkDocumentStatus
 * repeats authenticated GETs and turns failed or still-processing statuses into exceptions.
 * HttpResponseRetryHandler tells ExponentialBackoffRetryManager which of those exceptions earn
 * another attempt and which end the retry loop.
 */
package com.ibm.watson.crawler.discoveryserviceoutputadapter

import scala.util.{Try, Success, Failure}
import scala.concurrent.duration._
import org.apache.wink.json4j.JSONObject
import org.apache.http.client.methods.{CloseableHttpResponse, HttpGet, HttpPost}
import org.apache.http.impl.client.CloseableHttpClient

import com.ibm.watson.crawler.common._
import com.ibm.watson.crawler.common.ServiceChainMonitor.TrackingId
import com.ibm.watson.crawler.outputadapter.{Credentials, Http, HttpErrorResponseException, Retriable}
import com.ibm.watson.crawler.retry.ExponentialBackoffRetryManager.{ExceptionHandler, FailPermanently, RetryAgain}
import com.ibm.watson.crawler.retry.ExponentialBackoffRetryManager
import com.ibm.watson.crawler.retry.RetryFailure

object DiscoveryServiceUploadService {
  /**
   * Sealed, so the retry handler and the status match below can list every service-specific
   * failure; Translate supplies t and mf for the localized messages.
   */
  sealed trait DiscoveryServiceError extends Translate

  /**
   * Raised while the server still reports the document as not available; the retry handler answers
   * RetryAgain, so status polling continues until attempts run out.
   */
  case class DocumentNotAvailableException(docId: IndexableHashId, response: DiscoveryServiceResponse, notices: List[DiscoveryServiceResponseNotice] = Nil) extends RuntimeException with DiscoveryServiceError {
    override def getMessage = mf(t("The uploaded document {0} is still being processed and is not available yet."), docId)
  }

  /**
   * Raised when the status shows processing failed; the handler fails permanently, and the notices
   * are logged before the carried response is returned as a success.
   */
  case class DocumentUploadFailedException(docId: IndexableHashId, response: DiscoveryServiceResponse, notices: List[DiscoveryServiceResponseNotice] = Nil) extends RuntimeException with DiscoveryServiceError {
    override def getMessage = mf(t("The Discovery Service indicated a failure for the document ({0})."), docId)
  }

  /**
   * The body is a Try because it is read separately from the status check and can fail on its own;
   * it is kept only for inspection.
   */
  case class ErrorResponse(body: Try[String], cause: Throwable) extends RuntimeException(cause) with DiscoveryServiceError {
    override def getMessage = mf(t("The Discovery Service response indicated an error. {0}"), cause.toString)
  }

  /**
   * Built only when the status was OK but reading the body failed; a body that reads but is not
   * valid JSON fails with the JSON library's own exception instead.
   */
  case class ResponseParseError(cause: Throwable) extends RuntimeException(cause) with DiscoveryServiceError {
    override def getMessage = t("The Discovery Service indicated a success, but the response body was malformed.")
  }

  /**
   * The constructor is private, so this is the only way to create the service.
   */
  def apply(config: DiscoveryServiceConfig, client: CloseableHttpClient) = new DiscoveryServiceUploadService(config, client)
}

class DiscoveryServiceUploadService private (config: DiscoveryServiceConfig, client: CloseableHttpClient)
  extends Service[Indexable, DiscoveryServiceResponse] with Tracking[DiscoveryServiceResponse] with Logging {
  import DiscoveryServiceUploadService._

  /**
   * The two sendStats flags decide what the User-Agent header reports.
   */
  private[discoveryserviceoutputadapter] val userAgent = DiscoveryServiceUserAgent(config.sendStats.jvm, config.sendStats.os)

  /**
   * As a precaution, wrap the json parsing of the service response
   * in an exception capture block for a later Failure throw in case
   * the service produced a malformed response.
   */
  private[discoveryserviceoutputadapter] def safelyParseJson(json: String) = Try(new JSONObject(json))

  /**
   * The request object supplies the body and headers; this method only adds the document URL,
   * credentials and user agent.
   */
  private[discoveryserviceoutputadapter] def buildUploadRequest(documentId: String, serviceRequest: DiscoveryServiceRequest): HttpPost = {
    val url = buildUrl(documentId)
    serviceRequest.build(url, credentials, userAgent)
  }

  /**
   * Read from config on every call rather than cached.
   */
  private[discoveryserviceoutputadapter] def credentials() = Credentials(config.credentials.username, config.credentials.password)

  private[discoveryserviceoutputadapter] def buildStatusRequest(documentId: String) = {
    val url = buildUrl(documentId)
    Http.authenticate(new HttpGet(url), credentials)
  }

  /**
   * For example, with environment e, collection c, document d and version v, the URL ends in
   * /v1/environments/e/collections/c/documents/d?version=v after the base URL.
   */
  private[discoveryserviceoutputadapter] def buildUrl(documentId: String) =
    s"${config.baseUrl}/v1/environments/${config.environmentId}/collections/${config.collectionId}/documents/$documentId?version=${config.version}"

  /**
   * The tracking id is not used; only the config flag chooses between a plain upload and an upload
   * followed by status polling.
   */
  def invoke(indexable: Indexable, nextResultTrackingId: TrackingId) = {
    if (config.checkForCompletion)
      uploadIndexableAndCheckStatus(indexable)
    else
      uploadIndexable(indexable)
  }

  private[discoveryserviceoutputadapter] def uploadIndexableAndCheckStatus(indexable: Indexable): Try[DiscoveryServiceResponse] = {
    val serviceResponse = uploadIndexable(indexable)
    if (serviceResponse.isSuccess) {
      // The retry manager wraps the last error in RetryFailure; it is unwrapped here only for the
      // two document exceptions, so the match below can tell them apart from other failures.
      val verifyAvailable = checkDocumentStatus(indexable).recoverWith {
        case retryFailure: RetryFailure =>
          if (retryFailure.exceptions.lastOption.isDefined) {
            retryFailure.exceptions.lastOption.get match {
              case ex: DocumentUploadFailedException => Failure(ex)
              case ex: DocumentNotAvailableException => Failure(ex)
              case _ => Failure(retryFailure)
            }
          }
          else {
            Failure(retryFailure)
          }
      }

      // The upload already succeeded, so a failed or still-pending status still yields Success
      // with the last status response; other errors propagate as failures, and the line after the
      // match is reached only on success.
      verifyAvailable match {
        case Success(_) => Logger.info(mf(t("DocumentID ({0}) as URI ({1}) upload verified as available."), indexable.uniqueHashId, indexable.uniqueURI))
        case Failure(ex: DocumentUploadFailedException) => {
          Logger.warn(mf(t("DocumentID ({0}) with URI ({1}) was uploaded but failed processing at the server.\n{2}"), indexable.uniqueHashId, indexable.uniqueURI, ex.notices.mkString("\n")))
          return Success(ex.response)
        }
        case Failure(ex: DocumentNotAvailableException) => {
          Logger.warn(mf(t("Attempt to verify DocumentID ({0}) with URI ({1}) timed out after max retry attempts."), indexable.uniqueHashId, indexable.uniqueURI, ex.notices.mkString("\n")))
          return Success(ex.response)
        }
        case Failure(exception) => {
          Logger.warn(mf(t("There was an unexpected error trying to check the status of DocumentID ({0}) with URI ({1})."), indexable.uniqueHashId, indexable.uniqueURI))
          return verifyAvailable
        }
      }
      verifyAvailable
    }
    else {
      serviceResponse
    }
  }

  /**
   * The defaults come from the retry config; each attempt sends a new GET, and
   * DocumentNotAvailableException is what drives further polling.
   */
  private[discoveryserviceoutputadapter] def checkDocumentStatus(indexable: Indexable, maxAttempts: Int = config.retry.maxAttempts, delay: Duration = config.retry.delay seconds, exponentBase: Int = config.retry.exponentBase) = ExponentialBackoffRetryManager.retry(maxAttempts, delay, exponentBase, HttpResponseRetryHandler()) {

    val request = buildStatusRequest(indexable.uniqueHashId.toString)
    val response = Try(client.execute(request))
    val result = validateResponse(response, indexable)

    // The response body has already been consumed by validateResponse, so the connection can be
    // released before the result is examined.
    request.releaseConnection()

    // The failure check comes first, so a failed document never reaches the availability check and
    // is never retried.
    result flatMap {
      case success: DiscoveryServiceSuccessResponse if success.isFailed => {
        Logger.debug(s"The service indicated a failure for ${indexable.uniqueHashId}")
        Failure(DocumentUploadFailedException(indexable.uniqueHashId, success, success.notices))
      }
      case success: DiscoveryServiceSuccessResponse if !success.isAvailable => {
        Logger.debug(s"The service indicated a non-available for ${indexable.uniqueHashId} as ${success.status}")
        Failure(DocumentNotAvailableException(indexable.uniqueHashId, success, success.notices))
      }
      case success: DiscoveryServiceResponse => {
        Logger.debug(s"The service indicated a success for ${indexable.uniqueHashId}")
        Success(success)
      }
    }
  }

  /**
   * The request payload is built once; only the HttpPost wrapping it is rebuilt for each attempt.
   */
  private[discoveryserviceoutputadapter] def uploadIndexable(indexable: Indexable) = {
    val serviceRequest = DiscoveryServiceRequest(indexable, config)

    ExponentialBackoffRetryManager.retry(config.retry.maxAttempts, config.retry.delay seconds, config.retry.exponentBase, HttpResponseRetryHandler()) {
      val request = buildUploadRequest(indexable.uniqueHashId.toString, serviceRequest)
      val response = Try(client.execute(request))
      val result = validateResponse(response, indexable)

      request.releaseConnection()
      result
    }
  }

  /**
   * Both the status check and the body read start from the same executed response, so one failure
   * in execution fails both.
   */
  private[discoveryserviceoutputadapter] def validateResponse(response: Try[CloseableHttpResponse], indexable: Indexable) = {
    val possibleOkResponse = response flatMap Http.statusOkResponse
    val possibleAnyResponseBody = response flatMap Http.responseToString

    val possibleGoodJson: Try[JSONObject] = {
      (possibleOkResponse, possibleAnyResponseBody) match {
        case (Success(_), Success(json)) => safelyParseJson(json)
        case (Success(_), Failure(parseEx)) => Failure(ResponseParseError(parseEx))
        // A non-OK status wins over any body outcome, and the body is kept alongside the HTTP
        // error.
        case (Failure(respEx), body) => Failure(ErrorResponse(body, respEx))
      }
    }
    // Conversion to a typed response can itself fail, giving a Failure that the retry handler
    // treats as permanent.
    possibleGoodJson.flatMap { json =>
      DiscoveryServiceResponse(json, indexable.uniqueHashId)
    }
  }

  /**
   * Maps each exception to a retry decision: only Retriable HTTP errors and not-yet-available
   * documents are retried.
   */
  object HttpResponseRetryHandler {
    def apply(): ExceptionHandler = {
      case ErrorResponse(_, cause) => {
        cause match {
          case HttpErrorResponseException(httperror) => {
            Logger.trace(s"Exception handler failure is a ${httperror.getClass.toString}")
            httperror match {
              case e: Retriable => RetryAgain
              case e => FailPermanently
            }
          }
          case ex: Throwable => {
            Logger.trace(s"Unknown error response is a ${ex.getClass.toString}")
            FailPermanently
          }
        }
      }
      case _: DocumentNotAvailableException => RetryAgain
      case _: DocumentUploadFailedException => FailPermanently
      // Anything else, including JSON parse errors and connection exceptions raised by execute,
      // stops retrying at once.
      case ex: Throwable => {
        Logger.trace(s"Unknown exception handler failure is a ${ex.getClass.toString}")
        FailPermanently
      }
    }
  }

}
