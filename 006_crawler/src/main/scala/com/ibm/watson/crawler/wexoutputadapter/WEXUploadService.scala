/*
 * Sends each Indexable to the search server as one form-encoded HTTP POST and returns the reply as
 * a WEXResponse. invoke calls sendToWEX, which asks buildCrawlUrls for an XML crawl-urls document
 * built from the indexable's parts. sendToWEX merges that document with the fixed and configured
 * form parameters and posts it through the shared httpClient. The reply goes through
 * Http.handleHttpErrors, and invoke records the outcome against the tracking id before returning
 * it.
 */
package com.ibm.watson.crawler.wexoutputadapter

import com.ibm.watson.crawler.common.ServiceChainMonitor.TrackingId
import com.ibm.watson.crawler.common.{ Indexable, IndexableUriId, Logging, Service, Tracking }
import com.ibm.watson.crawler.connectorframeworkinputadapter.vxml.AsVxmlCrawlDataString
import com.ibm.watson.crawler.outputadapter.Http.responseToString
import com.ibm.watson.crawler.outputadapter.Http
import org.apache.http.client.methods.{ CloseableHttpResponse, HttpPost }
import org.apache.http.entity.{ ContentType, StringEntity }
import org.apache.http.impl.client.{ CloseableHttpClient, HttpClients }

import scala.util.Try
import scala.xml.Utility

/**
 * Uploads data to WEX discovery server
 * Sample curl request for crawl url below
 * curl -X POST \
 * --data-urlencode "v.username=administrator" \
 * --data-urlencode "v.password=foobar" \
 * --data-urlencode "v.app=api-rest" \
 * --data-urlencode "crawl-type=resume-and-idle" \
 * --data-urlencode "v.function=search-collection-enqueue-xml" \
 * --data-urlencode "collection=test-collection" \
 * --data-urlencode "subcollection=live" \
 * --data-urlencode "exception-on-failure=true" \
 * --data-urlencode "ensure-running=true" \
 * --data-urlencode "crawl-nodes=$crawl-url" \
 * $VELOCITY_IP:$VELOCITY_PORT/$PATH
 */
case class WEXUploadService(wexAdapterConfig: WexAdapterConfig, httpClient: CloseableHttpClient = HttpClients.createDefault()) extends Service[Indexable, WEXResponse] with Tracking[WEXResponse] with Logging {
  val fixedParams = Map("v.app" -> "api-rest",
    "crawl-type" -> "resume-and-idle",
    "v.function" -> "search-collection-enqueue-xml",
    "subcollection" -> "live",
    "exception-on-failure" -> "true",
    "ensure-running" -> "true")

  /**
   * Merged after fixedParams, so on any shared key these values win, because the right side of ++
   * overrides the left.
   */
  val configuredParams = Map(
    "v.username" -> wexAdapterConfig.Credentials.username,
    "v.password" -> wexAdapterConfig.Credentials.password,
    "collection" -> wexAdapterConfig.Collection)

  /**
   * Tracking is updated for failures as well as successes, because the whole Try is passed on.
   */
  override def invoke(indexable: Indexable, id: TrackingId): Try[WEXResponse] = {
    val result = sendToWEX(indexable)
    updateTracking(id, result)
    result
  }

  private def sendToWEX(indexable: Indexable): Try[WEXResponse] = {
    val post = new HttpPost(wexAdapterConfig.VelocityUrl)
    // The Try from responseToString is unwrapped with get, so a body that cannot be read throws at
    // this point instead of becoming a Failure here.
    def buildWEXResponse(resp: CloseableHttpResponse) = WEXResponse(responseToString(resp).get, uniqueUri = indexable.uniqueURI)
    val encodedCrawlNode = Map("crawl-nodes" -> buildCrawlUrls(indexable))
    val formData = Http.buildParams(fixedParams ++ configuredParams ++ encodedCrawlNode)
    val entity = new StringEntity(formData, ContentType.APPLICATION_FORM_URLENCODED)
    post.setEntity(entity)
    // Connection and protocol exceptions become a Failure, and flatMap then skips
    // handleHttpErrors.
    val response = Try(httpClient.execute(post))
    response.flatMap(Http.handleHttpErrors(_, buildWEXResponse))
  }

  def buildCrawlUrls(indexable: Indexable): String = {
    // attribute values are escaped so that characters like '&' or '"' keep the XML well-formed
    def wrapForWex(url: IndexableUriId, acl: String, crawlDatas: String): String =
      s"""<crawl-urls>
         |<crawl-url url="${Utility.escape(url.toString)}" acl="${Utility.escape(acl)}"
         |synchronization="to-be-indexed" status="complete" enqueue-type="reenqueued">
         |$crawlDatas</crawl-url>
         |</crawl-urls>""".stripMargin

    // Each part's crawl-data string is joined with no separator, so an indexable with no parts
    // yields a crawl-url with no crawl-data inside it.
    val crawlDatas = indexable.parts.map(AsVxmlCrawlDataString(_)).mkString
    val crawlUrl = wrapForWex(indexable.uniqueURI, indexable.defaultAcl, crawlDatas)
    Logger.trace(s"Trying to index $indexable as $crawlUrl")
    crawlUrl
  }

}
