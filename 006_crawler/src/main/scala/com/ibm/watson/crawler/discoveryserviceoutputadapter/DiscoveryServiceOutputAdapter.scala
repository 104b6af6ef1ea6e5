/*
 * Uploads each crawled document to the Discovery Service over a pooled HTTP client with timeouts,
 * and records the document's URI-to-hash pair in a database table. Construction loads the service
 * settings, then builds the HTTP client, the upload service and the database connection, in that
 * order. setup creates the table, send records the pair and then uploads, and teardown commits and
 * closes the database before closing the HTTP client. Upload failures are logged and wrapped as
 * fatal crawler errors unless they are retry failures that have at least one cause not known to be
 * fatal.
 */
package com.ibm.watson.crawler.discoveryserviceoutputadapter

import scala.concurrent.duration.DurationInt
import scala.util.Failure
import scala.util.Success
import scala.util.Try

import org.apache.http.client.config.RequestConfig
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClients
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager

import com.ibm.watson.crawler.common.Indexable
import com.ibm.watson.crawler.common.IndexableUriId
import com.ibm.watson.crawler.common.ServiceChainMonitor
import com.ibm.watson.crawler.configuration.GlobalConfig
import com.ibm.watson.crawler.connectorframeworkinputadapter.FatalCrawlerException
import com.ibm.watson.crawler.discoveryserviceoutputadapter.database.UriToHashConfig
import com.ibm.watson.crawler.discoveryserviceoutputadapter.database.UriToHashConnection
import com.ibm.watson.crawler.outputadapter.HttpErrorResponseException
import com.ibm.watson.crawler.outputadapter.OutputAdapter
import com.ibm.watson.crawler.outputadapter.OutputAdapterResult
import com.ibm.watson.crawler.outputadapter.UserActionRequired
import com.ibm.watson.crawler.retry.RetryFailure

import net.ceedubs.ficus.Ficus._

/**
 * This Discovery Service output component uploads the crawled content to the Discovery Service
 * and tracks the URI of each uploaded document in a database.
 *
 * @param config the crawler's global configuration
 */
class DiscoveryServiceOutputAdapter(config: GlobalConfig) extends OutputAdapter {

  /**
   * Loaded once at construction; the vals below read it while the class initializes, so it must
   * stay declared above them.
   */
  private val serviceConfig = new DiscoveryServiceConfigLoader(config).load

  def buildHttpClient: CloseableHttpClient = {
    val timeout = serviceConfig.httpTimeout
    val connectionLimit = serviceConfig.concurrentUploadConnectionLimit
    Logger.debug(s"Discovery Service HTTP Client Config - Timeout: ${timeout} seconds. Concurrent Upload Connection Limit: ${connectionLimit}")
    // One timeout in seconds bounds connecting, leasing a pooled connection and socket reads
    // alike; for example, 30 becomes 30000 ms for each.
    val httpRequestConfig: RequestConfig = RequestConfig.custom()
      .setConnectTimeout(timeout.seconds.toMillis.toInt)
      .setConnectionRequestTimeout(timeout.seconds.toMillis.toInt)
      .setSocketTimeout(timeout.seconds.toMillis.toInt)
      .build()
    val connectionManager = new PoolingHttpClientConnectionManager()
    connectionManager.setMaxTotal(connectionLimit)
    // The per-route cap equals the total cap, so uploads to a single host may use every pooled
    // connection.
    connectionManager.setDefaultMaxPerRoute(connectionLimit)
    val httpClient = HttpClients.custom()
      .setConnectionManager(connectionManager)
      .setDefaultRequestConfig(httpRequestConfig)
      .build()

    httpClient
  }

  /**
   * Built once and shared by the upload service; teardown closes it.
   */
  val timeoutHttpClient = buildHttpClient

  val service = DiscoveryServiceUploadService(serviceConfig, timeoutHttpClient)

  val uri_to_hash_config: UriToHashConfig = {
    val config = serviceConfig.uriTrackingConfig
    // All seven keys must be present and readable as strings; the for-comprehension stops at the
    // first failure.
    val uri_to_hash = for {
      driver <- Try(config.as[String]("driver"))
      url <- Try(config.as[String]("url"))
      databaseLocation <- Try(config.as[String]("database_location"))
      databaseName <- Try(config.as[String]("database_name"))
      tableName <- Try(config.as[String]("table_name"))
      username <- Try(config.as[String]("username"))
      password <- Try(config.as[String]("password"))
    } yield UriToHashConfig(driver, url, databaseName, tableName, username, password, databaseLocation)
    uri_to_hash match {
      case Success(someConfig) => someConfig
      // On any missing key every value read so far is discarded and the full default config is
      // used, not a merge.
      case _ =>
        Logger.warn(t("No or incomplete configuration provided for the URI tracking storage. The default values will be used."))
        UriToHashConfig()
    }
  }

  /**
   * The database connection opens at construction, before setup creates the table.
   */
  val ConnStruct = UriToHashConnection(uri_to_hash_config)

  def createUriTable(): Unit = {
    ConnStruct.createUriToHashTable(uri_to_hash_config.tableName, config.isRestartMode)
  }

  /**
   * Commits any pending modifications to the URI tracking database and closes the database connection
   */
  def closeDatabaseConnection(): Unit = {
    // Committing before closing keeps pending URI records from being lost on shutdown.
    ConnStruct.commitModification()
    ConnStruct.closeConnection()
  }

  private[discoveryserviceoutputadapter] def shouldBeFatal(ex: Throwable): Boolean = {
    Logger.trace(s"Exception being tested for fatality is ${ex.getClass.toString}")
    def isKnownFatalException(throwable: Throwable): Boolean = {
      throwable match {
        case DiscoveryServiceUploadService.ErrorResponse(_, _: java.net.ConnectException) => true
        case DiscoveryServiceUploadService.ErrorResponse(_, HttpErrorResponseException(_: UserActionRequired)) => true
        case _: UserActionRequired => true
        case _ => false
      }
    }

    // For example, a RetryFailure whose causes are a connection-refused error response and some
    // other error gives false, so the failure stays recoverable. One whose causes are all
    // UserActionRequired gives true. Any other exception, or a RetryFailure with no causes, also
    // gives true.
    ex match {
      // All causes of the RetryFailure must be fatal to consider it so.
      case RetryFailure(exceptions, _) if exceptions.nonEmpty && !exceptions.forall(isKnownFatalException) => false
      case _ => true
    }
  }

  override def send(indexable: Indexable): Try[OutputAdapterResult[_]] = {
    Logger.debug(mf("Add <{0}, {1}> to conversion table, if it does not exist already",
      escapeSpecialCharacters(indexable.uniqueURI), indexable.uniqueHashId))
    // The pair is stored before uploading, so it is recorded even if the upload then fails; the
    // stored URI is in its escaped form.
    ConnStruct.addUriToHash(uri_to_hash_config.tableName, escapeSpecialCharacters(indexable.uniqueURI), indexable.uniqueHashId)
    // A fresh tracking id per send ties the upload call and its log line together.
    val nextResultTrackingId = ServiceChainMonitor.generateNextId("Sending indexable to Discovery Service")
    val result = service.invoke(indexable, nextResultTrackingId)
    logResult(result, nextResultTrackingId, indexable.uniqueHashId.toString)
    val transformed = result match {
      // Successes and recoverable failures pass through unchanged; only the failure is rewrapped,
      // keeping the original exception as its cause.
      case Failure(ex) if shouldBeFatal(ex) => Failure(FatalCrawlerException(ex))
      case x => x
    }

    transformed
  }

  private def escapeSpecialCharacters(uri: IndexableUriId): IndexableUriId = {
    // Quotes are doubled before ampersands are escaped, so "it's&x" becomes "it''s&amp;x".
    escapeAnd(escapeQuote(uri))
  }

  private def escapeAnd(uri: IndexableUriId): IndexableUriId = {
    // If the URI already contains "&amp;" anywhere, no ampersand is replaced, even a bare one:
    // "a&amp;b&c" is returned unchanged, while "a&b" becomes "a&amp;b".
    if (uri.toString.contains("&amp;")) {
      return uri
    }
    else {
      return new IndexableUriId(uri.toString.replace("&", "&amp;"))
    }
  }

  private def escapeQuote(uri: IndexableUriId): IndexableUriId = {
    // Each single quote is doubled, so "it's" becomes "it''s".
    new IndexableUriId(uri.toString.replace("'", "''"))
  }

  private def logResult(result: Try[DiscoveryServiceResponse], nextResultTrackingId: ServiceChainMonitor.TrackingId, uniqueHashId: String): Unit = {
    result match {
      // Failures log only the exception message, while successes log the whole Try.
      case Failure(ex) =>
        Logger.debug(mf("Discovery Service upload failed for {0} ({1}): due to {2}", nextResultTrackingId, uniqueHashId, ex.getMessage))
      case _ =>
        Logger.debug(mf("Sent {0} ({1}) and got: {2}", nextResultTrackingId, uniqueHashId, result))
    }
  }

  override def setup(): Unit = createUriTable()

  override def teardown(): Unit = {
    // The finally clause still closes the HTTP client when committing or closing the database
    // throws.
    try closeDatabaseConnection()
    finally timeoutHttpClient.close()
  }
}
