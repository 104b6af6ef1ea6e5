package com.ibm.watson.crawler.wexoutputadapter

import com.ibm.watson.crawler.outputadapter.Credentials
import net.ceedubs.ficus.Ficus.{optionValueReader, toFicusConfig, intValueReader}
import com.ibm.watson.crawler.configuration._

class WexAdapterConfig(override val globalConfig: GlobalConfig) extends AdapterConfig {

  /**
   * Throws NoSuchElementException when no output adapter section is configured, so construction
   * fails without a "wex" block.
   */
  private val wexConfig = globalConfig.outputAdapter.get.getConfig("wex")
  // Get velocityurl from config
  val VelocityUrl = wexConfig.getString("velocity_url")
  // Get collection from config
  val Collection = wexConfig.getString("collection")
  // Get http timeout from config
  val HttpTimeout = wexConfig.getOrElse("http_timeout", 120)
  // Get concurrent upload connection limit from config
  val definedConcurrentLimit = wexConfig.getOrElse("concurrent_upload_connection_limit", 10)
  /**
   * Runs during construction, so values above 100 are capped and warned about once, when the
   * config is built.
   */
  val ConcurrentUploadConnectionLimit = getAllowedUploadLimit(definedConcurrentLimit)
  // Get velocity credentials from config
  val Credentials = new Credentials(wexConfig.getString("credentials.username"), wexConfig.getString("credentials.password"))

  // Caps the limit at 100, warning when the configured value was higher
  def getAllowedUploadLimit(limit: Int): Int = {
    val configuredLimit = limit
    // For example, 250 becomes 100 and 40 stays 40.
    val allowedLimit = configuredLimit.min(100)
    // Exactly 100 is kept without a warning.
    if (configuredLimit > 100 && Logger.isWarnEnabled) Logger.warn(t("concurrent_upload_connection_limit is limited to 100. Your configuration was higher than that, it has been reset to 100."))
    allowedLimit
  }
}
