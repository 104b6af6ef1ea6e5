/*
 * Uploads crawled Indexables to the Orchestration Service one at a time and logs each outcome.
 * Construction reads the timeout and connection limit from the config and builds a single pooled
 * HTTP client, which the upload service then shares. Each send tags the upload with a new tracking
 * id, passes it to the service, logs the result under that id and returns the Try unchanged.
 * Teardown closes the shared client after the sends.
 */
package com.ibm.watson.crawler.orchestrationserviceoutputadapter.oneatatime

import com.ibm.watson.crawler.common.{Indexable, ServiceChainMonitor}
import com.ibm.watson.crawler.common.ServiceChainMonitor.TrackingId
import com.ibm.watson.crawler.configuration.GlobalConfig
import com.ibm.watson.crawler.orchestrationserviceoutputadapter.OrchestrationServiceConfig
import com.ibm.watson.crawler.outputadapter.OutputAdapter
import org.apache.http.client.config.RequestConfig
import org.apache.http.impl.client.{CloseableHttpClient, HttpClients}
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager

import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

/**
  *  This is the implementation for the Orchestration Service output adapter. It uploads data to the Orchestration Service based on settigs
  *  from the GlobalConfig.
  *
  *  @param config The global configuration
  */
case class OrchestrationServiceOutputAdapter(config: GlobalConfig) extends OutputAdapter {
  val orchestrationServiceConfig        = new OrchestrationServiceConfig(config)
  val timeout                           = orchestrationServiceConfig.HttpTimeout
  val connectionLimit                   = orchestrationServiceConfig.ConcurrentUploadConnectionLimit

  /**
   * Builds a new client on each call. The configured timeout is in seconds and is used for
   * connecting, for leasing a pooled connection and for socket reads, so a value of 30 becomes
   * 30000 ms for each.
   */
  def httpClient() = {
    Logger.debug(s"Orchestration HTTP Client Config - Timeout $timeout seconds. Concurrent Upload Connection Limit: $connectionLimit")

    val httpRequestConfig =
      RequestConfig.custom
        .setConnectTimeout     (timeout.seconds.toMillis toInt)
        .setConnectionRequestTimeout (timeout.seconds.toMillis toInt)
        .setSocketTimeout      (timeout.seconds.toMillis toInt)
        .build

    // Pool size and per-route limit both follow the configured connection limit
    val connectionManager = new PoolingHttpClientConnectionManager
    connectionManager setMaxTotal connectionLimit
    connectionManager setDefaultMaxPerRoute connectionLimit

    HttpClients.custom.setConnectionManager(connectionManager).setDefaultRequestConfig(httpRequestConfig).build
  }

  /**
   * Built once at construction, so every upload reuses one connection pool.
   */
  val timeoutHttpClient  = httpClient
  val service           = new OrchestrationServiceUploadService(orchestrationServiceConfig, timeoutHttpClient)

  /**
   * Closes the client the service uses, so it belongs after the last send.
   */
  override def teardown(): Unit = timeoutHttpClient.close()

  /**
    *  Sends off a single Indexable to the Orchestration Service and logs the outcome.
    *
    *  @param indexable The Indexable
    *  @return The result of the upload
    */
  def send(indexable: Indexable): Try[OrchestrationServiceResponse] = {
    // A new id is made for each send and reused in the service call and in every log line, so one
    // upload's messages can be matched.
    val nextResultTrackingId: TrackingId = ServiceChainMonitor.generateNextId("Sending indexable to Orchestration Service")

    val result = service.invoke(indexable, nextResultTrackingId)
    // Logging only reads the result; a failed upload is logged at info level and returned, not
    // thrown.
    logResult(result, nextResultTrackingId, indexable.uniqueURI.toString)

    result
  }

  def logResult(result: Try[OrchestrationServiceResponse], nextResultTrackingId: TrackingId, humanReadableIdentifier: String) = {
    result match {
      case Failure(ex) => Logger.info(mf(t("Orchestration Service upload failed for {0} ({1}): due to {2}"), nextResultTrackingId, humanReadableIdentifier, ex.getMessage))
      case Success(response) => {
        Logger.info   (mf(t("Successfully sent Id: {0} ({1})"), nextResultTrackingId, humanReadableIdentifier))
        Logger.trace  (s"Success response for Id $nextResultTrackingId: $response")
        // The warn-level check skips looping over the warnings and formatting them when warnings
        // would not be printed.
        if (response.hasWarnings && Logger.isWarnEnabled)
          for (warning <- response.warnings)
            Logger.warn(mf(t("Id {0}({1}) warning at phase {2}: {3} ({4})"), nextResultTrackingId, humanReadableIdentifier, warning.phase, warning.message, warning.warningId))
      }
    }
  }
}
