package com.ibm.watson.crawler.common

import java.io.FileNotFoundException
import java.lang.reflect.InvocationTargetException
import java.nio.file.NoSuchFileException
import java.util.concurrent.atomic.AtomicBoolean

import scala.concurrent.duration.Duration
import scala.util.Failure
import scala.util.Success
import scala.util.Try

import com.ibm.watson.crawler.common.exceptions.MissingConfigFileException
import com.ibm.watson.crawler.configuration.CommandLineOptions
import com.ibm.watson.crawler.configuration.CommandLineParser
import com.ibm.watson.crawler.configuration.CommandLineParser.UnknownOptions
import com.ibm.watson.crawler.configuration.GlobalConfig
import com.ibm.watson.crawler.configuration.GlobalConfigDefault
import com.ibm.watson.crawler.configuration.MissingRequiredConfiguration
import com.ibm.watson.crawler.configuration.ProgramModes
import com.ibm.watson.crawler.connectorframeworkinputadapter.ConnectorFrameworkService
import com.ibm.watson.crawler.connectorframeworkinputadapter.CrawlRunner
import com.ibm.watson.crawler.connectorframeworkinputadapter.CrawlState
import com.ibm.watson.crawler.connectorframeworkinputadapter.TestIt
import com.ibm.watson.crawler.outputadapter.OutputAdapterFatalConfigException

/**
 * This is the main entry point for the crawler.
 */
object RunCrawl extends Logging with Translate {
  
  /**
   * Shared between the shutdown hook thread and the crawl, so it is atomic. getAndSet in
   * forceShutdown lets only the first caller do the work.
   */
  private val markedForShutdown = new AtomicBoolean (false)
  
  /**
   * Runs the crawl after having parsed configuration information.
   *
   * Some setup is done here as well, such as starting up any output
   * adapter, if defined, before passing control to the crawl runner,
   * which may make use of the output adapter.
   */
  def runCrawl (globalConfig: GlobalConfig): Unit = {
    // flatMap sends a failure to load the adapter and a failure to build the runner through the
    // same recover.
    val outputAdapterTry = (new AdapterLoader (globalConfig)).outputAdapterInstance
    outputAdapterTry.flatMap (outputAdapter => Try (new CrawlRunner (globalConfig, outputAdapter)))
    .recover ({ case exception: Throwable =>
      Logger.error (mf (t ("There was an error trying the initialize the Crawl Runner: {0}"), exception.toString))
      throw exception
    })
    .map (_.run).get
  }

  def restart (globalConfig: GlobalConfig): Unit = {
    Logger.info (t ("This crawl is running in Restart Mode."))
    // This must be set before runCrawl, because the CrawlRunner is built there from this config.
    globalConfig.isRestartMode = true
    runCrawl (globalConfig)
  }
  
  def resume (globalConfig: GlobalConfig): Unit = {
    Logger.info (t ("This crawl is running in Resume Mode."))
    (new AdapterLoader (globalConfig)).outputAdapterInstance match {
      case Success (oa) => (new CrawlRunner (globalConfig, oa)).resumeOrRefreshRun (ProgramModes.Resume)
      // The cause is thrown if the Failure's exception has one, so main matches on the underlying
      // exception type; otherwise the exception itself is thrown.
      case Failure (ex) => throw Option (ex.getCause).getOrElse (ex)
    }
  }
  
  def refresh (globalConfig: GlobalConfig): Unit = {
    Logger.info (t ("This crawl is running in Refresh Mode."))
    (new AdapterLoader (globalConfig)).outputAdapterInstance match {
      case Success (oa) => (new CrawlRunner (globalConfig, oa)).resumeOrRefreshRun (ProgramModes.Refresh)
      case Failure (ex) => throw Option (ex.getCause).getOrElse (ex)
    }
  }
  
  /**
   * Test-It is not really a separate crawl mode, but tests the configured seed,
   * plus a limited number of subsequent documents enqueued.
   *
   * Documents matching the seed specification (top-level only) are sent
   * to the configured output adapter.
   *
   * Documents discovered after the seed is processed may or may not be sent
   * to the configured output adapter, but are logged, up to the limit
   * specified.
   */
  def testIt (globalConfig: GlobalConfig): Unit = {
    // Test-It is enabled and its limit set before runCrawl, so the runner sees them from its first
    // document on.
    TestIt.setEnabled ()
    TestIt.setLimit (globalConfig.commandLineArguments.testItLimit)
    Logger.info (t ("This crawl is running in Test-It Mode."))
    Logger.info (t ("At most one item will be sent to the configured output adapter, if it matches the configured seed."))
    // tn picks the singular or plural form from TestIt.limit, and the same value fills {0}.
    Logger.info (mf (tn ("After the seed is processed, at most {0} subsequently enqueued URL will be displayed, but not retrieved.",
                  "After the seed is processed, at most {0} subsequently enqueued URLs will be displayed, but not retrieved.",
                  TestIt.limit), TestIt.limit))
    runCrawl (globalConfig)
  }
  
  def printUsage (): Unit = {
    CommandLineParser.showUsage ()
    // This exits immediately, so main never reaches its regular shutdown or its success exit code.
    System.exit (ExitCodes.UsagePrinted.id)
  }

  def runWithCLIOptions (cliOptions: CommandLineOptions): Unit = {
    // Lazy, so the config file is only loaded when a mode uses it. Usage mode never reads a config
    // or registers the shutdown hook, and load errors surface inside the mode call, where main
    // handles them.
    lazy val globalConfig: GlobalConfig = Configurator.loadConfigAndDoSetup (cliOptions)
    Logger.debug (s"Running with CLI options $cliOptions")
    cliOptions.mode match {
      case ProgramModes.TestItCrawl => testIt (globalConfig)
      case ProgramModes.Usage => printUsage ()
      case ProgramModes.Crawl => runCrawl (globalConfig)
      // Without a storage adapter a message is printed and the process exits with the missing config code.
      case ProgramModes.Resume => if (storageOptionsExists (globalConfig)) resume (globalConfig) else { Console.err.println (t ("A required storage configuration is missing. Please check the configuration file before attempting a resume.")); System.exit (ExitCodes.MissingConfig.id) }
      case ProgramModes.Refresh => if (storageOptionsExists (globalConfig)) refresh (globalConfig) else { Console.err.println (t ("A required storage configuration is missing. Please check the configuration file before attempting a refresh.")); System.exit (ExitCodes.MissingConfig.id) }
      case ProgramModes.Restart => restart (globalConfig)
    }
  }
  
  def storageOptionsExists (globalConfig: GlobalConfig): Boolean = {
    globalConfig.storageAdapter.isDefined
  }

  def handleUnknownOptions (): Unit = {
    Console.err.println (t ("A required command is missing. Please check usage."))
    System.exit (ExitCodes.BadOption.id)
  }

  def handleFileNotFound (throwable: Throwable): Unit = {
    Console.withOut (Console.err) {
      println (throwable.toString)
      println (t ("An expected config file was not found."))
      // The hint about --config is shown only when the missing file is the default root config
      // file.
      if (throwable.getMessage.contains (GlobalConfigDefault.defaultRootConfigFilename)) {
        println (mf (t ("This is the default configuration file. Pass {0} to specify a configuration file."), "--config"))
      }
    }
    System.exit (ExitCodes.MissingConfig.id)
  }
  
  def isShutdownPending: Boolean = markedForShutdown.get
  
  /**
   * Shut down the system semi-cleanly, even if documents are still being
   * processed.
   *
   * Only the first call has an effect. It:
   * <ol>
   *   <li> prints the shutdown reason to standard error
   *   <li> terminates any Connector Framework process running
   *   <li> waits no more than timeout
   * </ol>
   */
  def forceShutdown (timeout: Duration, shutdownReason: String = ""): Unit = {
    Logger.debug ("Forcing a shutdown.")
    // Later calls, such as the shutdown hook after a forced shutdown, only log the debug line
    // above.
    if (! markedForShutdown.getAndSet (true)) {
      Console.withOut (Console.err) {
        println (Console.RED + shutdownReason + Console.RESET)
      }
      // The shutdown state is interrupted before the framework is destroyed and the wait starts.
      ShutdownState.interruptShutdown ()
      interruptedShutdown (timeout)
    }
  }
  
  def shutdown (timeout: Duration): Unit = {
    Console.withOut (Console.err) {
      println (Console.YELLOW + t ("Attempting to shutdown the crawler cleanly.") + Console.RESET)
    }
    // main calls ShutdownState.regularShutdown only on its success path, just before System.exit.
    // Exits from error paths or signals therefore take this forced branch.
    if (ShutdownState.isNotRegularShutdown) {
      Logger.debug ("Ending with an irregular shutdown.")
      forceShutdown (timeout)
      CrawlState.CrawlStateActions.shutdownEverythingClear ()
    } else {
      Logger.debug (t ("Ending with a regular shutdown."))
      CrawlState.CrawlStateActions.displayStatistics ()
      CrawlState.CrawlStateActions.shutDownDatabase ()
    }
  }
  
  private def interruptedShutdown (timeout: Duration): Unit = {
    if (ConnectorFrameworkService.frameworkProcess.isDefined) {
      Logger.info (t ("Terminating Connector Framework..."))
      ConnectorFrameworkService.frameworkProcess.get.destroy ()
    } else {
      Logger.info (t ("No Connector Framework initialized."))
    }
    
    // Any failure, timeout or other, is reported as possibly incomplete uploads.
    val finalResult = Try {
      CrawlState.blockUntilComplete (timeout)
    }
    
    finalResult match {
      case Success (f) => Console.err.println (t ("System shutdown cleanly."))
      // toSeconds truncates; a 1500 ms timeout prints as 1.
      case Failure (e) => Console.err.println (mf (t ("System shutdown, but there may have been documents incompletely uploaded because processing them timed out after {0} seconds"), timeout.toSeconds))
    }
  }
  
  def main (args: Array[String]): Unit = {
    try {
      CommandLineParser.parse (args) match {
        case Some (cliOpts) => runWithCLIOptions (cliOpts)
        case UnknownOptions => handleUnknownOptions ()
      }
    } catch {
      // The exception is unwrapped so the real cause decides the exit code.
      case exception: InvocationTargetException => {
        exception.getCause match {
          case m: MissingConfigFileException => {
            Console.err.println (m.message)
            System.exit (ExitCodes.MissingConfig.id)
          }
          case cause: Throwable => {
            Console.err.println (cause.toString)
            System.exit (ExitCodes.UnknownException.id)
          }
        }
      }
      case exception: com.typesafe.config.ConfigException.Missing => {
        // origin may be null, in which case the location suffix is empty.
        val ms = Option (exception.origin).map (origin => mf (t ("Value was accessed at {0}."), origin.toString)).getOrElse ("")
        Console.err.println (mf (t ("{0} Please correct it.{1}"), exception.getMessage, ms))
        System.exit (ExitCodes.MissingConfig.id)
      }
      case e @ (_: NoSuchFileException | _: com.typesafe.config.ConfigException.IO | _: FileNotFoundException) => {
        handleFileNotFound (e)
      }
      case oafce: OutputAdapterFatalConfigException => {
        Console.err.println (mf (t ("The output adapter failed to load with the specified config file: {0}"), oafce.getMessage))
        System.exit (ExitCodes.MissingConfig.id)
      }
      case nie: NotImplementedError => {
        Console.err.println (t ("A requested feature is not yet implemented."))
        // Frame 0 is normally Predef.??? itself, so index 1 shows the unimplemented caller.
        Console.err.println (nie.getStackTrace.apply (1))
        System.exit (ExitCodes.UnimplementedFeature.id)
      }
      case e: MissingRequiredConfiguration => {
        Console.err.println (e.toString)
        System.exit (ExitCodes.MissingConfig.id)
      }
      // The catch-all must stay last, or it would shadow the specific cases above.
      case throwable: Throwable => {
        Console.err.println (throwable.toString)
        System.exit (ExitCodes.UnknownException.id)
      }
    }
    // This must come before System.exit so the shutdown hook takes the regular path.
    ShutdownState.regularShutdown ()
    System.exit (ExitCodes.Success.id)
  }
}
