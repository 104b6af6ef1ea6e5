/*
 * Builds a GlobalConfig from the main config path given on the command line and copies its
 * settings into process-wide state: system properties, log4j, static fields on the crawl state and
 * heartbeat, and a JVM shutdown hook. loadConfigAndDoSetup runs these steps in a fixed order and
 * returns the config. Logging is set up first, and the PII check can end the process before the
 * later steps run.
 */
package com.ibm.watson.crawler.common

import scala.concurrent.duration._
import scala.language.postfixOps
import org.apache.log4j.PropertyConfigurator
import com.ibm.watson.crawler.configuration.CommandLineOptions
import com.ibm.watson.crawler.configuration.GlobalConfig
import com.ibm.watson.crawler.configuration.GlobalConfigDefault
import com.ibm.watson.crawler.connectorframeworkinputadapter.CrawlState
import com.ibm.watson.crawler.connectorframeworkinputadapter.utils.Heartbeat
import java.nio.file.Path

/**
 * Load up options from a config file, then programmatically override as
 * necessary.
 */
object Configurator extends Logging {
  
  def configureHeartbeat (globalConfig: GlobalConfig): Unit = {
    Heartbeat.HeartbeatWaitTime = globalConfig.debugging.heartbeatWaitTime
  }
  
  def loadConfigAndDoSetup (cliOptions: CommandLineOptions): GlobalConfig = {
    // The config path is published as a system property before GlobalConfig is built, so code that
    // reads that property sees the same file.
    System.setProperty (GlobalConfigDefault.configFileProperty, cliOptions.mainConfig)
    val globalConfig = new GlobalConfig (cliOptions.mainConfig)
    globalConfig.commandLineArguments = cliOptions
    // Logging comes first so the debug messages from the later steps use the loaded log4j
    // settings.
    configureLogging (globalConfig)
    // When checking is requested, the process exits here, before throttling, heartbeat or shutdown
    // hooks are set.
    configureForPiiChecking (cliOptions.checkForPii)
    configureThrottling (globalConfig)
    configureHeartbeat (globalConfig)
    configureShutdownHooks (globalConfig)
    Logger.debug (s"Locale is ${java.util.Locale.getDefault.getLanguage} for ${java.util.Locale.getDefault.getDisplayLanguage}")
    globalConfig
  }
  
  def configureLogging (globalConfig: GlobalConfig): Unit = {
    // configuration_file is optional; when it is absent nothing is loaded and log4j keeps its
    // current settings.
    globalConfig.logging.log4j.configuration_file.foreach (loadLogPropertiesRelativeToPath (_, globalConfig.configLocation))
  }
  
  def configureThrottling (globalConfig: GlobalConfig): Unit = {
    
    CrawlState.CrawlStateUtils.input_limit = globalConfig.throttling.input_limit
    CrawlState.CrawlStateUtils.output_limit = globalConfig.throttling.output_limit
    Logger.debug (s"Crawl state input limit is ${CrawlState.CrawlStateUtils.input_limit}, output limit is ${CrawlState.CrawlStateUtils.output_limit}.")
    
    // The thread count is stored as a string, so 8 becomes "8".
    System.setProperty (GlobalConfigDefault.numThreadsProperty, globalConfig.throttling.threads.num_threads.toString)
    Logger.debug (s"The number of threads to be used by the default execution context is ${System.getProperty (GlobalConfigDefault.numThreadsProperty)}.")
  }
  
  def configureForPiiChecking (takeAction: Boolean): Unit = {
    if (takeAction) {
      Console.err.println (t ("This program sends any and all document data to the configured output adapter."))
      Console.err.println (t ("This includes any personally identifiable information (PII) contained in the repository to be crawled."))
      Console.err.println (t ("This release version cannot check for or remove PII."))
      Console.err.println (t ("Please pass `--pii-checking false` to acknowledge that any PII in the repository crawled will be sent to the configured output adapter."))
      System.exit (ExitCodes.UnimplementedFeature.id)
    }
  }
  
  def configureShutdownHooks (globalConfig: GlobalConfig) = {
    // The hook calls RunCrawl.shutdown with shutdown_timeout as seconds, so 30 gives a 30-second
    // wait.
    sys.addShutdownHook (
      RunCrawl.shutdown (globalConfig.misc.shutdown_timeout seconds)
    )
  }
  
  def loadLogPropertiesRelativeToPath (propertiesFile: String, path: Path): Unit = {
    // resolveSibling resolves against the config file's directory, so /etc/crawler/main.conf with
    // log4j.properties gives /etc/crawler/log4j.properties. An absolute propertiesFile is used
    // unchanged.
    val absPropsFile = path.resolveSibling (propertiesFile).toString
    try {
      PropertyConfigurator.configure (absPropsFile)
    } catch {
      // Any Throwable, Errors included, is reported on stderr and swallowed so setup continues.
      case ex: Throwable => {
        Console.withOut (Console.err) {
          println (Console.RED_B + mf (t ("Logging configuration failed. The command will continue, but may use default logging settings. Please check {0} for errors: {1}"), absPropsFile, ex.toString) + Console.RESET)
        }
      }
    }
  }
}
