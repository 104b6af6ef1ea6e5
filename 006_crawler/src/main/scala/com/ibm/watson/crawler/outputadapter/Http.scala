/*
 * Wraps Apache HttpClient calls for the crawler's output adapters. Helpers check for a 2xx status,
 * read response bodies, URL-encode parameters and set Basic authorization headers. Services that
 * mix in the Http trait build authenticated POST and PUT requests to their url.
 * FailureResponse.apply turns a non-2xx response into a case class chosen by status code, reading
 * the body and then closing the response. Each such class is marked as a permanent, temporary
 * (Retriable) or retry failure, and an implicit conversion lets a failure's body be parsed as
 * JSON.
 */
package com.ibm.watson.crawler.outputadapter

import java.io.{BufferedReader, InputStreamReader}
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import com.ibm.watson.crawler.common.{Logging, Service, Tracking}
import org.apache.wink.json4j.{JSON, JSONArtifact}

import scala.util.{Failure, Success, Try}
import org.apache.http.client.methods.{CloseableHttpResponse, HttpPost, HttpPut}
import org.apache.http.impl.client.{CloseableHttpClient, HttpClients}
import org.apache.http.HttpRequest

object Http extends Logging {
  /**
   * Reads the entity line by line and joins the lines with no separator, so line breaks are lost.
   * A missing entity or a read error becomes a Failure instead of an exception.
   */
  def responseToString(resp: CloseableHttpResponse): Try[String] = Try {
    val is = resp.getEntity.getContent
    val isr = new InputStreamReader(is)
    val br = new BufferedReader(isr)
    Iterator.continually(br.readLine()).takeWhile(_ != null).mkString
  }

  /**
   * Inclusive range: 200 and 299 pass, 300 does not.
   */
  private def statusOk(status: Int) = status >= 200 && status <= 299

  /**
   * On a 2xx status, fromResponse runs inside Try, so a failing conversion becomes a Failure.
   * Otherwise it logs the response and its body and fails with code and reason, for example "404
   * Not Found".
   */
  def handleHttpErrors[Out](
    response: CloseableHttpResponse,
    fromResponse: (CloseableHttpResponse => Out)
  ): Try[Out] = {
    val status = response.getStatusLine

    if (statusOk(status.getStatusCode)) {
      Try(fromResponse(response))
    } else {
      Logger.error(mf(t("Failed to Upload, response is: \n{0}"), response))
      Logger.error(responseToString(response).getOrElse(t("The response body was unable to be read.")))
      Failure(new Throwable(s"${status.getStatusCode} ${status.getReasonPhrase}"))
    }
  }

  /**
   * Unlike handleHttpErrors, this builds a FailureResponse, which reads the body and closes the
   * response. The exception message is that FailureResponse's toString.
   */
  def statusOkResponse(response: CloseableHttpResponse): Try[CloseableHttpResponse] = {
    val status = response.getStatusLine

    if (statusOk(status.getStatusCode)) Success(response)
    else Failure(HttpErrorResponseException(FailureResponse(response)))
  }

  def urlEncode(string: String): String = URLEncoder.encode(string, StandardCharsets.UTF_8.name())

  /**
   * Only values are encoded; keys are used as given. Map("q" -> "a b") gives "q=a+b", and an empty
   * map gives "". Pair order follows the Map's iteration order.
   */
  def buildParams(params: Map[String, String]): String = params.map {
    case (key, value) =>
      val encodedValue = urlEncode(value)
      s"$key=$encodedValue"
  } mkString "&"

  /**
   * setHeader replaces any existing Authorization header. The same request is returned so calls
   * can be chained.
   */
  def authenticate[T <: HttpRequest](request: T, credentials: Credentials): T = {
    request.setHeader("Authorization", s"Basic ${credentials.authorizationHeaderValue}")
    request
  }
}

/**
 * The self-type means only a class that is also a Service and Tracking can mix this in.
 */
trait Http[In, Out] { this: Service[In, Out] with Tracking[Out] =>
  val url: String
  val BaseUrl: String
  val credentials: Credentials

  /**
   * A def, so each call creates a new client that the caller must close.
   */
  def httpClient: CloseableHttpClient = HttpClients.createDefault()

  /**
   * Requests go to url, not BaseUrl.
   */
  def buildAuthenticatedPostRequest(): HttpPost = authenticate(new HttpPost(url))
  def buildAuthenticatedPutRequest(): HttpPut = authenticate(new HttpPut(url))

  def authenticate[T <: HttpRequest](request: T): T = Http.authenticate(request, credentials)
}

trait FailureResponse extends Logging {
  val code: Int
  val reasonPhrase: String
  val body: Option[String]

  /**
   * A missing body is printed as an empty string.
   */
  override def toString: String =
    mf(t("Status-Code: {0} Reason: {1} Body: {2}"), code, reasonPhrase, body.getOrElse(""))
}

class JsonFailureResponse(response: FailureResponse) {
  /**
   * A body that does not parse becomes a Failure; a missing body gives
   * ResponseBodyMissingException.
   */
  def toJson: Try[JSONArtifact] = {
    response.body match {
      case Some(b)  => Try { JSON.parse(b) }
      case None     => Failure(ResponseBodyMissingException())
    }
  }
}

object JsonFailureResponse {
  /**
   * Importing this lets callers write toJson directly on a FailureResponse.
   */
  implicit def failureResponse2JsonFailureResponse(response: FailureResponse): JsonFailureResponse
    = new JsonFailureResponse(response)
}

/**
 * Defaults fill in code and reasonPhrase, so the factory passes only the body. 400 and 415 are
 * RetryFailure, which is not Retriable. 408, 429 and 5xx are TemporaryFailure; the rest are
 * PermanentFailure.
 */
object HttpErrorResponses {
  // 4xx Client Errors
  case class `c400BadRequest`(body: Option[String], reasonPhrase: String = "Bad Request", code: Int = 400)
    extends RetryFailure

  case class `c401NotAuthorized`(body: Option[String], reasonPhrase: String = "Not Authorized", code: Int = 401)
    extends PermanentFailure

  case class `c408RequestTimeout`(body: Option[String], reasonPhrase: String = "Request Timeout", code: Int = 408)
    extends TemporaryFailure

  case class `c403Forbidden`(body: Option[String], reasonPhrase: String = "Forbidden", code: Int = 403)
    extends PermanentFailure

  case class `c404NotFound`(body: Option[String], reasonPhrase: String = "Not Found", code: Int = 404)
    extends PermanentFailure

  case class `c415UnsupportedMediaType`(
    body: Option[String],
    reasonPhrase: String = "Unsupported Media Type",
    code: Int = 415
  ) extends RetryFailure

  case class `c451Censored`(
    body: Option[String],
    reasonPhrase: String = "Unavailable For Legal Reasons",
    code: Int = 451
  ) extends PermanentFailure

  case class `c429TooManyRequests`(
    body: Option[String],
    reasonPhrase: String = "Too Many Requests",
    code: Int = 429
  ) extends TemporaryFailure

  // 5xx Server Errors
  case class `c500ServerError`(
    body: Option[String],
    reasonPhrase: String = "Server Error",
    code: Int = 500
  ) extends TemporaryFailure

  case class `c502GatewayError`(
    body: Option[String],
    reasonPhrase: String = "Gateway Error",
    code: Int = 502
  ) extends TemporaryFailure

  case class `c503GatewayError`(
    body: Option[String],
    reasonPhrase: String = "Service Unavailable",
    code: Int = 503
  ) extends TemporaryFailure

  case class `c504GatewayError`(
    body: Option[String],
    reasonPhrase: String = "Gateway Timeout",
    code: Int = 504
  ) extends TemporaryFailure
}

object FailureResponse {
  import HttpErrorResponses._

  /**
   * The finally block closes the response even if body throws, so the response cannot be used
   * after this returns.
   */
  private def withResponse(response: CloseableHttpResponse)(body: (CloseableHttpResponse => FailureResponse)) = {
    try {
      body(response)
    } finally {
      response.close()
    }
  }

  private def readResponseAsOptString(response: CloseableHttpResponse): Option[String] = {
    Http.responseToString(response).toOption
  }

  /**
   * Codes not listed, including 2xx codes, fall through to a PermanentFailure. For example, 418
   * gives an anonymous instance with code 418 and the server's reason phrase.
   */
  def apply(httpResponse: CloseableHttpResponse): FailureResponse =
    withResponse(httpResponse) { response =>
      response.getStatusLine.getStatusCode match {
        // 4xx Client Errors
        case 400 => `c400BadRequest`(readResponseAsOptString(response))
        case 401 => `c401NotAuthorized`(readResponseAsOptString(response))
        case 403 => `c403Forbidden`(readResponseAsOptString(response))
        case 404 => `c404NotFound`(readResponseAsOptString(response))
        case 408 => `c408RequestTimeout`(readResponseAsOptString(response))
        case 415 => `c415UnsupportedMediaType`(readResponseAsOptString(response))
        case 429 => `c429TooManyRequests`(readResponseAsOptString(response))
        case 451 => `c451Censored`(readResponseAsOptString(response))

        // 5xx Server Errors
        case 500 => `c500ServerError`(readResponseAsOptString(response))
        case 502 => `c502GatewayError`(readResponseAsOptString(response))
        case 503 => `c503GatewayError`(readResponseAsOptString(response))
        case 504 => `c504GatewayError`(readResponseAsOptString(response))
        case _   => unknownCodeResponse(response)
      }
    }

  /**
   * The body is read while the anonymous instance is initialized. Called directly, outside apply,
   * the response is not closed.
   */
  def unknownCodeResponse(response: CloseableHttpResponse): PermanentFailure = {
    val statusLine = response.getStatusLine
    new PermanentFailure {
      val code = statusLine.getStatusCode
      val reasonPhrase = statusLine.getReasonPhrase
      val body: Option[String] = readResponseAsOptString(response)
    }
  }
}

case class ResponseBodyMissingException() extends RuntimeException("The failure response had no body.")
/**
 * The message is fixed when the exception is built, from the failure's code, reason and body.
 */
case class HttpErrorResponseException(failureResponse: FailureResponse) extends RuntimeException(failureResponse.toString)

/**
 * Marker traits: only TemporaryFailure carries Retriable, and only PermanentFailure carries
 * UserActionRequired.
 */
trait PermanentFailure extends FailureResponse with UserActionRequired
trait Retriable
trait RetryFailure extends FailureResponse
trait TemporaryFailure extends FailureResponse with Retriable
trait UserActionRequired
