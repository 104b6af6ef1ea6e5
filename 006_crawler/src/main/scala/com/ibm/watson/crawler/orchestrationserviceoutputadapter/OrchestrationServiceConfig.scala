/*
 * Reads the orchestration_service section of the output adapter configuration once, at
 * construction, into typed values for endpoint, timeout, upload limit, credentials and an
 * orchestration config file. The vals are set in declaration order, each reading through
 * orchestrationService, while the nested Retry and sendStatistics objects are built on first use
 * with fixed defaults for anything absent.
 */
package com.ibm.watson.crawler
package orchestrationserviceoutputadapter

import net.ceedubs.ficus.Ficus._
import com.ibm.watson.crawler.outputadapter.Credentials
import com.ibm.watson.crawler.configuration.{AdapterConfig, GlobalConfig}

import scala.util.Try

/**
  * This class parses the configuration to make its elements accessible
  */
object OrchestrationServiceConfig {
  val MaxConnectionsPerUser = 14
}

class OrchestrationServiceConfig(config: GlobalConfig) extends AdapterConfig {
  override val globalConfig = config

  /**
   * Must stay above every val that calls orchestrationService, since vals initialize top to bottom
   * and an earlier reader would see null.
   */
  private val _orchestrationService = globalConfig.outputAdapter.get.getConfig("orchestration_service")

  def orchestrationService = {
    // validate
    if (_orchestrationService.isEmpty) Logger.error(t("There is no configuration for the Orchestration Service available in the configuration file."))

    _orchestrationService
  }

  val HttpTimeout:Int = orchestrationService.getInt("http_timeout")

  val ConcurrentUploadConnectionLimit: Int = getAllowedUploadLimit(orchestrationService.getOrElse[Int]("concurrent_upload_connection_limit", 8))
  /**
   * Caps the limit at MaxConnectionsPerUser with a warning: 20 becomes 14, while the default 8
   * passes unchanged.
   */
  def getAllowedUploadLimit(limit: Int) = {
    if (limit > OrchestrationServiceConfig.MaxConnectionsPerUser)
      Logger.warn(mf(t("concurrent_upload_connection_limit is limited to {0}. Your configuration was higher than that, it has been reset to {0}."), OrchestrationServiceConfig.MaxConnectionsPerUser))
    limit min OrchestrationServiceConfig.MaxConnectionsPerUser
  }
  val Endpoint = orchestrationService.getString("endpoint")

  val BaseUrl = orchestrationService.getString("base_url")

  // If a file name is provided, the contents of that file are read
  // and that is used as the orchestration and R&R configuration string.
  val OrchestrationAndRAndRConfig = readFileRelativeToGlobalConfig(orchestrationService.getString("config_file"))

  /**
   * Any failure to read the key, whether it is absent or not a boolean, yields true.
   */
  val LearningOptOut : Boolean = Try(orchestrationService.getBoolean("learning_opt_out")).getOrElse(true)

  private val _Credentials: Credentials = new Credentials(
    username = orchestrationService.getString("credentials.username"),
    password = orchestrationService.getString("credentials.password"))
  def Credentials = _Credentials

  object Retry {
    /**
     * Read from the output adapter section itself, not from orchestration_service; if it is
     * absent, every setting below takes its default: 3 attempts, delay 0, base 1.
     */
    private val retryConfig = globalConfig.outputAdapter
      .flatMap(_.getAs[com.typesafe.config.Config]("retry"))

    private def safelyGet(maybeConfig: Option[com.typesafe.config.Config], path: String, default: Int): Int =
      maybeConfig.map(_.getOrElse(path, default)).getOrElse(default)

    val MaxAttempts: Int = safelyGet(retryConfig, "max_attempts", 3)
    val Delay: Int = safelyGet(retryConfig, "delay", 0 )
    val ExponentBase: Int = safelyGet(retryConfig, "exponent_base", 1 )
  }

  /**
    * Orchestration Service statistics configuration for this crawler
    */
  object sendStatistics {
    /**
     * A missing send_stats block or key leaves both flags true.
     */
    val jvm : Boolean = Try(orchestrationService.getConfig("send_stats").getBoolean("jvm")).getOrElse(true)
    val os : Boolean = Try(orchestrationService.getConfig("send_stats").getBoolean("os")).getOrElse(true)
  }
}
