/*
 * Collects the default settings and configuration key names for the discovery service output
 * adapter, in two nested objects whose members mostly share names, such as httpTimeout. Durations
 * are stored as whole seconds in Int.
 */
package com.ibm.watson.crawler.discoveryserviceoutputadapter

import com.typesafe.config.{ Config, ConfigFactory }
import scala.concurrent.duration.DurationInt

object DiscoveryServiceConfigConstants {

  object defaults {
    val checkForCompletion = false
    val maxAttempts: Int = 3
    /**
     * Zero seconds converted to whole seconds, so the default retry delay is 0.
     */
    val delay: Int = 0.seconds.toSeconds.toInt
    val exponentBase: Int = 1
    /**
     * 585.seconds.toSeconds yields 585, kept as an Int count of seconds.
     */
    val httpTimeout: Int = 585.seconds.toSeconds.toInt
    val concurrentUploadConnectionLimit: Int = 10
    val connectionLimit: Int = 14
    val configurationId = null
    val sendStats_os: Boolean = true
    val sendStats_jvm: Boolean = true
    /**
     * An empty Config default means no uri_tracking settings unless they are supplied.
     */
    val uri_tracking: Config = ConfigFactory.empty()
  }

  object keys {
    val checkForCompletion = "check_for_completion"
    val concurrentUploadConnectionLimit = "concurrent_upload_connection_limit"
    val httpTimeout = "http_timeout"
    val baseUrl = "base_url"
    val username = "username"
    val password = "password"
    val discoveryService: String = "discovery_service"
    val credentials: String = "credentials"
    val environmentId: String = "environment_id"
    val collectionId: String = "collection_id"
    val version: String = "api_version"
    val configurationId: String = "configuration_id"
    val configuration: String = "configuration"
    val retry = "retry"
    val exponentBase = "exponent_base"
    val delay = "delay"
    val maxAttempts = "max_attempts"
    /**
     * The dot makes this a path into a nested send_stats object in Typesafe Config, not a flat
     * key.
     */
    val sendStats_os = "send_stats.os"
    val sendStats_jvm = "send_stats.jvm"
    val uri_tracking: String = "uri_tracking"
  }

}
