/*
 * Loads the crawler's root configuration file once per GlobalConfig instance and exposes its
 * sections and settings. GlobalConfigDefault picks the file, config/crawler.conf resolved against
 * the working directory unless the ibm.crawler.config system property names another.
 * GlobalConfigProperties holds dotted key paths built by joining section and leaf names.
 * GlobalConfig parses the file at construction and fails if it is absent, then reads sections as
 * Options and scalar settings with fallback defaults.
 */
package com.ibm.watson.crawler.configuration

import java.io.File
import java.nio.file.Paths

import com.ibm.watson.crawler.common.{Logging, Translate}
import com.typesafe.config.{Config, ConfigFactory, ConfigParseOptions}
import net.ceedubs.ficus.Ficus._

object GlobalConfigDefault {
  val minThreadsProperty = "scala.concurrent.context.minThreads"
  val maxThreadsProperty = "scala.concurrent.context.maxThreads"
  val numThreadsProperty = "scala.concurrent.context.numThreads"
  val defaultRootConfigFilename = "config/crawler.conf"
  /**
   * An empty path resolves to the process working directory once made absolute, so defaultRootPath
   * is that directory.
   */
  val currentWorkingDirectory = new File("")
  val defaultRootPath = currentWorkingDirectory.getAbsolutePath()
  val configFileProperty = "ibm.crawler.config"

  // The system property, when set, overrides the default root config file
  def rootConfigFilename = System.getProperty(configFileProperty, defaultRootConfigFilename)
}

object GlobalConfigProperties {
  
  val HeartbeatWaitTime = "heartbeat_wait_time"
  
  val Miscellaneous = "miscellaneous"
  /**
   * Joins to "miscellaneous.shutdown_timeout", a path from the root config.
   */
  val MiscShutdownTimeout = List(Miscellaneous, "shutdown_timeout").mkString(".")

  val InputAdapter = "input_adapter"
  val InputAdapterClass = List(InputAdapter, "class").mkString(".")
  val InputAdapterConfig = List(InputAdapter, "config").mkString(".")

  val StorageAdapter = "storage_adapter"
  val StorageAdapterConfig = List(StorageAdapter, "config").mkString(".")
  val StorageAdapterConnectorData = List(StorageAdapter,"persist_connector_queue_file").mkString(".")
  val StorageAdapterInputAdapterData = List(StorageAdapter,"persist_input_adapter_file").mkString(".")
  val StorageAdapterOutputAdapterData = List(StorageAdapter, "persist_output_adapter_file").mkString(".")

  val OutputAdapter = "output_adapter"

  val Debugging = "debugging"
  val DebuggingFullNode = List(Debugging, "full_node_debugging").mkString(".")

  val Logging = "logging"
  // Relative to the logging section, not to the root config
  val Log4jConfiguration = List("log4j","configuration_file").mkString(".")

  val Throttling = "throttling"
  val ThrottlingInputLimit = List(Throttling,"input_limit").mkString(".")
  val ThrottlingOutputLimit = List(Throttling,"output_limit").mkString(".")
  val ThrottlingOutputTimeout = List(Throttling, "output_timeout").mkString(".")
  val ThrottlingThreads = "threads"
  /**
   * Three levels deep: "throttling.threads.num_threads".
   */
  val ThrottlingNumThreads = List(Throttling,ThrottlingThreads,"num_threads").mkString(".")
}

case class GlobalConfig(rootConfigFile: String = GlobalConfigDefault.rootConfigFilename) extends Logging {

  import GlobalConfigProperties._

  private def loadConfigFile(fileName: String): Config = {
    val file = new File(fileName)
    Logger.debug(s"Reading configuration from ${file.getAbsolutePath()}. It will be cached for future reads.")
    // With allowMissing false, an absent file raises an exception instead of yielding an empty
    // config.
    ConfigFactory.parseFileAnySyntax(file, ConfigParseOptions.defaults().setAllowMissing(false))
  }
  
  /**
   * Must stay above the vals that read it: class-body vals initialize in order, so moving it lower
   * would leave rootConfig null when they run.
   */
  private val rootConfig = loadConfigFile(rootConfigFile)

  val configLocation = Paths.get(rootConfigFile)
  
  val rootPath = Paths.get(GlobalConfigDefault.defaultRootPath)
  
  /**
   * Stays null until something outside this class assigns it.
   */
  var commandLineArguments : CommandLineOptions = null

  /**
   * Each section is None when its key is absent from the file.
   */
  val inputAdapter = this.rootConfig.getAs[Config](InputAdapter)
  val storageAdapter = this.rootConfig.getAs[Config](StorageAdapter)
  val outputAdapter = this.rootConfig.getAs[Config](OutputAdapter)

  def getString(key : String) : String = {
    // Throws when the key is missing; there is no default here.
    return this.rootConfig.getString(key)
  }
  
  def hasDebugging : Boolean = this.rootConfig.hasPath(Debugging)
  
  var isRestartMode = false

  /**
   * Nested objects initialize on first access, after the constructor has set rootConfig;
   * fullNodeDebugging is a var so it can be changed at runtime.
   */
  object debugging {      
    var fullNodeDebugging = rootConfig.getOrElse(DebuggingFullNode, false)
    val heartbeatWaitTime = rootConfig.getOrElse(HeartbeatWaitTime, 1000)
  }
  
  object misc {
    val shutdown_timeout = rootConfig.getOrElse(MiscShutdownTimeout,10)
  }
  
  object throttling {
    /**
     * getOrElse falls back when the path is absent, e.g. input_limit is 3 if
     * throttling.input_limit is not set.
     */
    val input_limit = rootConfig.getOrElse(ThrottlingInputLimit,3)  
    val output_limit = rootConfig.getOrElse(ThrottlingOutputLimit,10)
    val output_timeout = rootConfig.getOrElse(ThrottlingOutputTimeout,150)
    
    object threads {
      val num_threads = rootConfig.getOrElse(ThrottlingNumThreads,30)
    }
  }

  object logging {
    val logging_config = rootConfig.getAs[Config](Logging)
    
    object log4j {
      /**
       * None when there is no logging section; if the section exists but lacks
       * log4j.configuration_file, the as[String] read throws.
       */
      val configuration_file = logging_config.map( _.as[String](Log4jConfiguration))
    }
  }
}

class MissingRequiredConfiguration(fullKey: String) extends IllegalArgumentException with Translate {
  override def getMessage() = {
    mf(t("The configuration file has a missing key that is required: {0}"), fullKey)
  }
}
