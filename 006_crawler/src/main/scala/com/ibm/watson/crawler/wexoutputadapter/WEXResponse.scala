package com.ibm.watson.crawler.wexoutputadapter

import com.ibm.watson.crawler.common.IndexableUriId
import com.ibm.watson.crawler.outputadapter.OutputAdapterResult

/**
 * Pairs the WEX reply body with the URI of the indexable that was sent, so each result traces back
 * to its document.
 */
case class WEXResponse(response: String, uniqueUri: IndexableUriId) extends OutputAdapterResult[String] {

  override def isSuccess: Boolean = processResultFromWex

  def processResultFromWex: Boolean = true //TODO: parse the response xml and create log if post was unsucessful?
                                           //TODO: depending on outcome check uri's redirect status
}
