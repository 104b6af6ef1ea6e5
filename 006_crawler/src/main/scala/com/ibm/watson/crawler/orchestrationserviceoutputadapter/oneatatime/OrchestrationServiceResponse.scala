package com.ibm.watson.crawler.orchestrationserviceoutputadapter.oneatatime

import com.ibm.watson.crawler.outputadapter.OutputAdapterResult
import com.ibm.watson.crawler.common.IndexableHashId
import com.ibm.watson.crawler.common.IndexableUriId
import org.apache.wink.json4j.JSONObject

/**
 * The response from the Orchestration service.
 * @param response the Orchestration response body
 * @param uniqueId the content hash
 * @param uniqueUri the content URI
 */
case class OrchestrationServiceResponse(
  override val response: JSONObject,
  uniqueId: IndexableHashId,
  override val uniqueUri: IndexableUriId)
    extends OutputAdapterResult[JSONObject] {

  lazy val hasWarnings = response has "warnings"
  /**
   * Parsed once, on first access; a response with no "warnings" key gives an empty list.
   */
  lazy val warnings = if (hasWarnings) {
    val warningsArray = response.getJSONArray("warnings")
    // Keeps the order of the JSON array; an empty array gives an empty list.
    Range(0, warningsArray.length()).foldLeft(List[Warning]()) { (list, index) => list :+ Warning(warningsArray.getJSONObject(index)) }
  } else {
    List[Warning]()
  }

  /**
   * Was the request successfully processed by the Orchestration service.
   * @return true if it was; false otherwise
   */
  override def isSuccess: Boolean = processOrchestrationResult

  /**
   * Any processing of the Orchestration result should occur here.
   * @return true if the processing was successful; false otherwise
   */
  def processOrchestrationResult: Boolean = true

  /**
   * Nested, so each response instance has its own Warning type.
   */
  case class Warning(phase: String, warningId: String, message: String)
  object Warning {
    /**
     * The JSON field "description" becomes the message.
     */
    def apply(json: JSONObject): Warning = Warning(json.getString("phase"), json.getString("warning_id"), json.getString("description"))
  }
}
