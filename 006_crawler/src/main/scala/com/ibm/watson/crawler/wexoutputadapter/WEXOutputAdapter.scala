/*
 * Forwards crawled Indexable items to an upload service over a pooled HTTP client built from the
 * global configuration. Construction reads the timeout and connection limit, builds one client and
 * hands it to the service. Each send tags its call with a fresh tracking id, and teardown closes
 * the client.
 */
package com.ibm.watson.crawler.wexoutputadapter
import scala.concurrent.duration._
import scala.util.Try
import org.apache.http.client.config.RequestConfig
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClients
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager
import com.ibm.watson.crawler.common.Indexable
import com.ibm.watson.crawler.common.ServiceChainMonitor
import com.ibm.watson.crawler.configuration.GlobalConfig
import com.ibm.watson.crawler.outputadapter.OutputAdapter

/**
  * Output Adapter to connect with WEX.
  */
case class WEXOutputAdapter(config: GlobalConfig) extends OutputAdapter {
  val wexAdapterConfig = new WexAdapterConfig(config)

  val timeout = wexAdapterConfig.HttpTimeout
  val connectionLimit = wexAdapterConfig.ConcurrentUploadConnectionLimit
  /**
   * httpClient() runs during construction, so timeout and connectionLimit must stay declared above
   * this line; placed below it, they would still read zero when the client is built.
   */
  val service: WEXUploadService = new WEXUploadService(wexAdapterConfig, httpClient())

  /**
   * Closing the shared client also shuts its connection pool.
   */
  override def teardown(): Unit = service.httpClient.close()

  /**
    * @return An instance of http client
    */
  def httpClient(): CloseableHttpClient = {
    // The configured timeout (in seconds) applies to connect, connection request and socket reads
    val httpRequestConfig = RequestConfig.custom()
      .setConnectTimeout(timeout.seconds.toMillis.toInt)
      .setConnectionRequestTimeout(timeout.seconds.toMillis.toInt)
      .setSocketTimeout(timeout.seconds.toMillis.toInt)
      .build()

    val connectionManager = new PoolingHttpClientConnectionManager()
    // The total and per-route caps are equal, so against one upload host a limit of 10 allows 10
    // concurrent uploads.
    connectionManager.setMaxTotal(connectionLimit)
    connectionManager.setDefaultMaxPerRoute(connectionLimit)

    val client = HttpClients.custom().setConnectionManager(connectionManager).setDefaultRequestConfig(httpRequestConfig).build()
    client
  }

  /**
    * Sends data to wex upload service.
    *
    * @param indexable Indexable data
    */
  def send(indexable: Indexable): Try[WEXResponse] = {
    val nextResultTrackingId = ServiceChainMonitor.generateNextId("Sending indexables to WEX")
    val result = service.invoke(indexable, nextResultTrackingId)
    result
  }
}
