package com.ibm.watson.crawler.discoveryserviceoutputadapter

import com.ibm.watson.crawler.common.{IndexableHashId, IndexableUriId, Logging}
import com.ibm.watson.crawler.outputadapter.OutputAdapterResult
import org.apache.wink.json4j.JSONObject
import org.apache.wink.json4j.JSONArray

import scala.collection.JavaConversions._
import scala.util.{Success, Try, Failure}

/**
 * The response from DiscoveryService is either a DiscoveryServiceFailureResponse or a
 * DiscoveryServiceSuccessResponse.
 */
trait DiscoveryServiceResponse extends OutputAdapterResult[JSONObject] {
  val result: OutputAdapterResult[JSONObject]

  // Delegates
  override def isSuccess = result.isSuccess

  /**
   * These strict vals are read while the trait initialises, before the implementing class body
   * runs, so every implementation must define result as a lazy val (or a def). A plain val would
   * still be null here and throw a NullPointerException.
   */
  override val uniqueUri = result.uniqueUri
  override val response = result.response
}

private object DiscoveryServiceJsonKeys {
  val KeysToFailure = List("code", "error")
  val KeysToSuccess = List("document_id", "status")

  object FailureKeys {
    val code = "code"
    val error = "error"
  }

  object SuccessKeys {
    val documentId = "document_id"
    val status = "status"
    val statusDescription = "status_description"
    val notices = "notices"
  }

  object NoticesKeys {
    val noticeId = "notice_id"
    val created = "created"
    val documentId = "document_id"
    val severity = "severity"
    val step = "step"
    val description = "description"
  }
}

/**
 * This class is used to communicate results to higher layers.
 *
 * @param success whether the request succeeded
 * @param uniqueUri resource identifier of the crawled document
 * @param uniqueHash resource identifier for retrieving a crawled document from cache
 * @param response the response payload from Discovery Service
 */
sealed case class DefaultAdapterResult(success: Boolean,
                                       uniqueUri: IndexableUriId,
                                       uniqueHash: IndexableHashId,
                                       response: JSONObject)
  extends OutputAdapterResult[JSONObject] {
  override def isSuccess: Boolean = success
}

/**
 * Used to produce a DiscoveryServiceResponse in the event that discovery service reports failure.
 *
 * @param error the error message.
 * @param code the status code.
 * @param id the id produced from hashing the content.
 * @param json the JSON response.
 */
sealed case class DiscoveryServiceFailureResponseImpl(error: String,
                                                      code: Int,
                                                      id: IndexableHashId,
                                                      json: JSONObject)
  extends DiscoveryServiceFailureResponse {
  /**
   * This is lazy so the trait's delegating vals can force it during construction. The URI is left
   * empty, so the result identifies the document only by its hash id.
   */
  override lazy val result: OutputAdapterResult[JSONObject] = DefaultAdapterResult(false, IndexableUriId(""), id, json)
}

/**
 * Used to produce a DiscoveryServiceResponse in the event that discovery service reports failure.
 */
trait DiscoveryServiceFailureResponse extends DiscoveryServiceResponse {
  val code: Int
  val error: String
}

private object DiscoveryServiceFailureResponse {
  def apply(json: JSONObject, id: IndexableHashId): Try[DiscoveryServiceFailureResponse] =
    for {
      // The response is classified as an error by key presence alone. If "code" is not readable as
      // an int, the whole parse returns Failure instead of a failure response.
      code <- Try[Int](json.getInt(DiscoveryServiceJsonKeys.FailureKeys.code))
      error <- Try[String](json.getString(DiscoveryServiceJsonKeys.FailureKeys.error))
    } yield DiscoveryServiceFailureResponseImpl(error, code, id, json)
}

/**
 * Used to produce a DiscoveryServiceResponse in the event of a discovery service success response.
 */
trait DiscoveryServiceSuccessResponse extends DiscoveryServiceResponse {

  /**
   * The comparison ignores case. A status that is neither "available" nor "failed" makes both
   * checks false.
   */
  def isAvailable: Boolean = status.toLowerCase == "available"
  def isFailed: Boolean = status.toLowerCase == "failed"

  val documentId: String
  val status: String
  val notices: List[DiscoveryServiceResponseNotice]
  val statusDescription: Option[String]
}

/**
 * A notice included in a DiscoveryServiceSuccessResponse.
 */
trait DiscoveryServiceResponseNotice {
  val noticeId: String
  val created: String
  val documentId: String
  val severity: String
  val step: String
  val description: String

  override def toString(): String =
    s"""Notice from the Discovery Service:
       | Notice ID:       $noticeId
       | Created:         $created
       | Document ID:     $documentId
       | Severity:        $severity
       | Step:            $step
       | Description:     $description
       |
     """.stripMargin
}

object DiscoveryServiceResponseNotice {
  def apply(jsonArry: JSONArray): Try[List[DiscoveryServiceResponseNotice]] = {
    // A missing or non-string field becomes the empty string, so an individual notice never fails
    // on its fields.
    def tryGetOrElse(jobject: JSONObject, propName: String, default: String = ""): String =
      Try {
        jobject.getString(propName)
      } getOrElse default

    Try {
      // The list is built eagerly inside the Try, so a ClassCastException from a non-object
      // element is caught here.
      for (jsonObject <- jsonArry.toList.map(_.asInstanceOf[JSONObject])) yield {
        new DiscoveryServiceResponseNotice {
          override val noticeId: String =
            tryGetOrElse(jsonObject, DiscoveryServiceJsonKeys.NoticesKeys.noticeId)
          override val created: String =
            tryGetOrElse(jsonObject, DiscoveryServiceJsonKeys.NoticesKeys.created)
          override val description: String =
            tryGetOrElse(jsonObject, DiscoveryServiceJsonKeys.NoticesKeys.description)
          override val documentId: String =
            tryGetOrElse(jsonObject, DiscoveryServiceJsonKeys.NoticesKeys.documentId)
          override val severity: String =
            tryGetOrElse(jsonObject, DiscoveryServiceJsonKeys.NoticesKeys.severity)
          override val step: String =
            tryGetOrElse(jsonObject, DiscoveryServiceJsonKeys.NoticesKeys.step)
        }
      }
    }
  }
}

sealed case class DiscoveryServiceSuccessResponseImpl(documentId: String,
                                                      status: String,
                                                      notices: List[DiscoveryServiceResponseNotice],
                                                      statusDescription: Option[String],
                                                      id: IndexableHashId,
                                                      json: JSONObject)
  extends DiscoveryServiceSuccessResponse {
  /**
   * This is lazy for the same reason as the failure variant, because the trait's vals read it
   * before this body runs. The URI is left empty here too.
   */
  override lazy val result: OutputAdapterResult[JSONObject] = DefaultAdapterResult(true, IndexableUriId(""), id, json)
}

private object DiscoveryServiceSuccessResponse {
  def apply(json: JSONObject, id: IndexableHashId): Try[DiscoveryServiceSuccessResponse] =
    for {
      documentId <- Try[String](json.getString(DiscoveryServiceJsonKeys.SuccessKeys.documentId))
      status <- Try[String](json.getString(DiscoveryServiceJsonKeys.SuccessKeys.status))
      // A missing or unreadable status_description becomes None instead of failing the parse. The
      // Some[String] type lets orElse widen the result to Option.
      statusDescriptionOpt <- Try[Some[String]](Some(json.getString(DiscoveryServiceJsonKeys.SuccessKeys.statusDescription))) orElse Success(None)
      // If notices is missing, or any element cannot be read (for example one entry is not an
      // object), the whole list becomes Nil. The response itself still parses.
      notices <- Try[JSONArray](json.getJSONArray(DiscoveryServiceJsonKeys.SuccessKeys.notices)) flatMap { j =>
        DiscoveryServiceResponseNotice(j)
      } orElse Success(Nil)
    } yield DiscoveryServiceSuccessResponseImpl(documentId, status, notices, statusDescriptionOpt, id, json)
}

object DiscoveryServiceResponse extends Logging {

  sealed trait ResponseType

  object ErrorResponse extends ResponseType

  object SuccessResponse extends ResponseType

  object ResponseType {
    def isError(json: JSONObject): Boolean =
      // Every key must be present. A body with only "error" and no "code" is neither type and ends
      // as UnexpectedResponseException.
      DiscoveryServiceJsonKeys.KeysToFailure.forall(json.containsKey(_))

    def isSuccess(json: JSONObject): Boolean =
      DiscoveryServiceJsonKeys.KeysToSuccess.forall(json.containsKey(_))

    def apply(json: JSONObject): Option[ResponseType] =
      // Success is checked first, so a response carrying document_id, status, code and error
      // together counts as a success.
      if (isSuccess(json))
        Some(SuccessResponse)
      else if (isError(json))
        Some(ErrorResponse)
      else
        None
  }

  class UnexpectedResponseException extends RuntimeException(
    t("The response from Discovery Service was missing expected keys. Are you actually accessing Discovery Service?")
  )
  private def parseErrorResponse(json: JSONObject, id: IndexableHashId): Try[DiscoveryServiceResponse] = {
    DiscoveryServiceFailureResponse(json, id)
  }

  private def parseSuccessResponse(json: JSONObject, id: IndexableHashId): Try[DiscoveryServiceResponse] = {
    DiscoveryServiceSuccessResponse(json, id)
  }

  /**
   * Parses the JSON response into a DiscoveryServiceResponse
   *
   * @param response service response as a JSON object
   * @param id the hash id of the document that was sent
   *
   * @return a Success if the response was of an understood
   * format or a Failure otherwise.
   */
  def apply(response: JSONObject, id: IndexableHashId): Try[DiscoveryServiceResponse] = {
    ResponseType(response) match {
      case Some(ErrorResponse) => parseErrorResponse(response, id)
      case Some(SuccessResponse) => parseSuccessResponse(response, id)
      // This covers a body that has neither the full success key set nor the full error key set.
      case None => Failure(new UnexpectedResponseException())
    }
  }
}
