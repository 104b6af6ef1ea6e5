/*
 * Runs one crawl of the configured seed: it launches the connector framework over a two-way
 * channel, sends it the crawl options, then consumes the stream of indexables and turns each one
 * into a timed output task whose completion updates the Ledger and the pending-output list. Fresh
 * runs use the lazily launched channel. Resume and refresh runs launch their own channel and keep
 * it in resumeRefreshChannel, so a fatal output error halts the right framework. Those runs also
 * skip indexables whose last Ledger state is RetrievedForOutput or Submitting. Both entry points
 * first set up the output adapter and persistent storage, then block on CrawlState until
 * completion and tear the output adapter down.
 */
package com.ibm.watson.crawler.connectorframeworkinputadapter

import java.io.File
import java.util.concurrent.TimeUnit

import com.ibm.watson.crawler.common.storagedatatype.EmptyString
import com.ibm.watson.crawler.common.{Indexable, IndexableUriId, Logging, ServiceChainMonitor, ShutdownState, Translate}
import com.ibm.watson.crawler.configuration.{GlobalConfig, ProgramModes}
import com.ibm.watson.crawler.connectorframeworkinputadapter.CrawlState.CrawlStateActions._
import com.ibm.watson.crawler.connectorframeworkinputadapter.configs.{ConnectorFrameworkAdapterConfig, ConnectorFrameworkConfig, SeedConfig}
import com.ibm.watson.crawler.connectorframeworkinputadapter.net.TwoWayChannel
import com.ibm.watson.crawler.connectorframeworkinputadapter.vxml.ReEnqueue
import com.ibm.watson.crawler.outputadapter.{OutputAdapter, OutputAdapterResult, OutputAdapterResultError, OutputAdapterResultShutdown, OutputAdapterScheduler}
import com.ibm.watson.crawler.storageadapterinterface.CrawlingState._
import com.ibm.watson.crawler.storageadapterinterface.{PersistState, StorageAdapterMisc, StorageTypeFactory}
import monix.eval.Task

import scala.concurrent.duration.Duration
import scala.concurrent.duration._
import scala.language.postfixOps
import scala.util.{Failure, Success, Try}

/**
 * Wraps an error that must stop the seed; createAdapterTask catches it separately from other send
 * errors, halts the connector framework and still returns an error result.
 */
case class FatalCrawlerException(throwable: Throwable) extends RuntimeException(throwable)

case class CrawlRunner(globalConfig: GlobalConfig, outputAdapter: OutputAdapter)
  extends Logging {

  /**
   * Vals are initialised in declaration order, so config must stay above the
   * createCrawlTempDirectory call, which reads config.crawlerTempDir while the instance is being
   * constructed.
   */
  val config = new ConnectorFrameworkAdapterConfig(globalConfig)

  private val storageAdapter = StorageTypeFactory.apply(globalConfig)

  createCrawlTempDirectory()

  val connectorFrameworkConfig: ConnectorFrameworkConfig =  config.connectorFrameworkConfig
  val seed: SeedConfig = config.seedConfig

  def runCrawlForSeed(seedConfig: SeedConfig): Unit = {
    // This is the first access to the lazy channel, so it launches the connector framework here;
    // the crawl options are sent before the stream starts reading from that channel.
    sendCrawlOptions(seedConfig, this.channelToConnectorFramework)

    if (TestIt.enabled) {
      TestIt.setSeedUrl(new ReEnqueue(seedConfig.seedNode).getUrl.get)
    }

    val configuredStream =
      new StreamOfIndexables(this.channelToConnectorFramework,
        CrawlState.init(storageAdapter, List(new ReEnqueue(seedConfig.seedNode))), config.filters)

    processConfiguredStream(configuredStream, this.channelToConnectorFramework)
  }

  def resumeRefreshRun(storageAdapter: PersistState,
                               seedConfig: SeedConfig,
                               run: ProgramModes.Value): Unit = {
    // This launches a fresh framework instead of touching the lazy channel, and records it so the
    // fatal-error path in createAdapterTask halts this channel rather than launching another.
    val channelToConnectorFramework = launchConnectorFramework()
    resumeRefreshChannel = Some(channelToConnectorFramework)
    sendCrawlOptions(seedConfig, channelToConnectorFramework)

    val configuredStream =
      new StreamOfIndexables(channelToConnectorFramework,
        CrawlState.initResumeRefresh(storageAdapter, List(new ReEnqueue(seedConfig.seedNode)), run), config.filters)
    resumeRefreshProcessConfiguredStream(configuredStream, channelToConnectorFramework)
  }

  /**
   * Every indexable gets an output task with no Ledger check; because runTask does not wait for
   * its task, the halt is sent as soon as the stream is exhausted, while submissions may still be
   * running.
   */
  def processConfiguredStream(configuredStream: StreamOfIndexables, channelToConnectorFramework: com.ibm.watson.crawler.connectorframeworkinputadapter.net.TwoWayChannel) = {
    // create outputTask for each indexable as they come into the stream
    configuredStream
      .indexables()
      .map(indexable => (indexable.uniqueURI,
        Some(createOutputTask(indexable = indexable, timeout = globalConfig.throttling.output_timeout seconds))))
      .foreach(runTask)
    haltConnectorFramework(channelToConnectorFramework)
  }

  def haltConnectorFramework(channelToConnectorFramework: TwoWayChannel): Unit = {
    // Try swallows any failure, so halting is best effort; this matters because it is also called
    // from inside the send error handler.
    Try {
      val serviceId = ServiceChainMonitor.generateNextId("Halt ConnectorFramework")
      val haltService = new HaltConnectorService(channelToConnectorFramework)
      haltService.invoke((), serviceId)
    }
  }

  def resumeRefreshProcessConfiguredStream(configuredStream: StreamOfIndexables, channelToConnectorFramework: com.ibm.watson.crawler.connectorframeworkinputadapter.net.TwoWayChannel) = {
      configuredStream.
        indexables().
        map(makeIndexableTaskPair).
        foreach(runTask)
      haltConnectorFramework(channelToConnectorFramework)
    }

  /**
   * Pairs an indexable with None when the Ledger already shows it as RetrievedForOutput or
   * Submitting; any other state, such as SubmittingError, gets a new output task. The .get fails
   * for a URI whose state cannot be read.
   */
  def makeIndexableTaskPair(indexable: Indexable) = {
    val checkPreexistance = storageAdapter.getUriLastState(indexable.uniqueURI)

    checkPreexistance.get match {
      // no output task is created for documents in these two states
      case RetrievedForOutput | Submitting => {
        (indexable.uniqueURI, None)
      }
      case _ => {
        Logger.debug(s"${indexable.uniqueURI} is in the ${checkPreexistance.get} state")
        CrawlState.CrawlStateActions.removeURLFromInputAdapterPending(indexable.uniqueURI)
        (indexable.uniqueURI, Some(createOutputTask(indexable = indexable, timeout = globalConfig.throttling.output_timeout seconds)))
      }
    }
  }

  /**
   * A None task is only logged; a Some is started asynchronously, so this returns before the
   * submission finishes.
   */
  def runTask(v: (IndexableUriId, Option[Task[OutputAdapterResult[_]]])) =
  {
    var indexableUri = v._1
    val task = v._2

    task match {
      case None => Logger.info(mf(t("The run task for URI [{0}] was NOT created"), indexableUri))
      case Some(taskResponse) => handleSubmissionResponse(taskResponse, indexableUri)
    }
  }

  /**
   * Gives the failure handler a throwable when the task completed normally but its result reports
   * no success.
   */
  case class SubmissionException(indexableUri: IndexableUriId) extends RuntimeException {
    override def getLocalizedMessage: String = mf(t("There was an error submitting the indexable {0}"), indexableUri)
  }

  def handleSubmissionResponse(task: Task[OutputAdapterResult[_]], indexableUri: IndexableUriId): Unit =
  {
    // runOnComplete does not wait for the task to finish. runTask returns at once, and the ledger
    // is updated later on the output scheduler.
    task.runOnComplete {
      // For example, a send that returns OutputAdapterResultError completes as Success with
      // isSuccess false, falls to the next case, and the URI is marked SubmittingError.
      case Success(value) if value.isSuccess =>
        handleSuccessfulSubmission(indexableUri)
      case Success(_) =>
        handleFailedSubmission(SubmissionException(indexableUri), indexableUri)
      // Timeouts from createOutputTask and exceptions thrown by the task land here.
      case Failure(ex) =>
        handleFailedSubmission(ex, indexableUri)
    }(OutputAdapterScheduler.global)
  }

  def handleSuccessfulSubmission(indexableUri: IndexableUriId) =
  {
    removeNodeFromPendingOutput(indexableUri, success = true)
    updateLedger(indexableUri, Submitted, EmptyString)
    Logger.debug(s"URL $indexableUri Submitted and removed from output queue.")
  }

  def handleFailedSubmission(ex: Throwable, indexableUri: IndexableUriId) =
  {
    removeNodeFromPendingOutput(indexableUri, success = false)
    updateLedger(indexableUri, SubmittingError, EmptyString)
    Logger.debug(s"URL $indexableUri Submitted with Error and removed from output queue.")
    Logger.debug(ex.toString)
  }

  /**
   * createFilePath is applied twice; the second call only returns its input, because the first
   * result always contains a separator. For example, "tmp" under root "/data" gives "/data/tmp".
   * The mkdirs result is discarded by the constructor.
   */
  def createCrawlTempDirectory(): Boolean = {
    val filename = createFilePath(filename = config.crawlerTempDir)
    new File(createFilePath(filename)).mkdirs()
  }

  def createFilePath(filename: String) = {
    if (fileHasPath(filename)) {
      filename
    }
    else {
      List(globalConfig.rootPath.toString, filename).mkString(File.separator)
    }

  }

  /**
   * Any separator anywhere counts as a path, so a relative name like "a/b" is used as is and not
   * placed under the root path.
   */
  def fileHasPath(fileName: String) = {
    fileName.contains(File.separator)
  }

  /**
    * Moves the indexable from the input adapter's pending list into pending output,
    * records it in the Ledger and builds its send task bounded by the given timeout.
    */
  def createOutputTask(indexable: Indexable, timeout: Duration): Task[OutputAdapterResult[_]] = {
    Logger.trace(s"Sending ${indexable.uniqueURI} to Output")
    removeURLFromInputAdapterPending(indexable.uniqueURI)

    // update Ledger before the submission attempt.
    updateLedger(indexable.uniqueURI, RetrievedForOutput, EmptyString)

    // The Ledger moves through RetrievedForOutput and then Submitting before the task exists;
    // these are exactly the states a resume or refresh run skips.
    addNodeToPendingOutput(indexable.uniqueURI)
    updateLedger(indexable.uniqueURI, Submitting, EmptyString)

    // The timeout is cut to whole seconds, so 1500 ms becomes 1 s and 500 ms becomes 0; on expiry
    // the task fails and the URI is marked SubmittingError.
    createAdapterTask(indexable).timeout((timeout.toSeconds, TimeUnit.SECONDS))
  }

  private def createAdapterTask(indexable: Indexable): Task[OutputAdapterResult[_]] = {
    // Task.eval defers the body, so the shutdown check happens when the task runs, not when it is
    // built; fork moves that work off the calling thread.
    Task.fork(
      Task.eval(
        // once an interrupt shutdown has begun, nothing more is sent to the output adapter
        if (ShutdownState.isInterruptShutdown) {
          getShutdownAdapterResult(indexable.uniqueURI)
        } else {
          // Every failed send is mapped to an error result, so the trailing get only unwraps a
          // value.
          outputAdapter.send(indexable) recover {
            // categorizes and handles a FatalCrawlerException that should kill the seed
            case ex: FatalCrawlerException =>
              val shutdownReason = mf(t("Fatal error processing document at the output adapter: {0}"), ex.getMessage)
              Logger.error(shutdownReason)
              // In a resume or refresh run the stored channel is used, because reading the lazy
              // channel there would launch a second framework.
              haltConnectorFramework(resumeRefreshChannel.getOrElse(channelToConnectorFramework))
              OutputAdapterResultError(indexable.uniqueURI, errorMessage = None)
            // handles the normal recoverable error from the output adapter.
            case ex: Throwable =>
              val errorString = mf(t("There was an error processing document URI at the output adapter: {0}"), indexable.uniqueURI)
              Logger.error(ex)(errorString)
              OutputAdapterResultError(indexable.uniqueURI, errorMessage = Option(errorString + ex.toString))
          } get
        }
      )
    )
  }

  def getShutdownAdapterResult(uniqueUri: IndexableUriId): OutputAdapterResult[_] =
    OutputAdapterResultShutdown(uniqueUri)

  def launchConnectorFramework(): TwoWayChannel = {
    Logger.info(t("Connector Framework Input Adapter service is starting."))
    val launchFramework = new ConnectorFrameworkLaunchService()
    val serviceId = ServiceChainMonitor.generateNextId("Launch Connector Framework")
    // The .get rethrows a launch failure, so the run stops before any crawl options are sent.
    launchFramework.invoke(this.connectorFrameworkConfig, serviceId).get
  }

  def sendCrawlOptions(seedConfig: SeedConfig, channelToFramework: TwoWayChannel): Unit = {
    val connectorCrawlOptions = ConnectorCrawlOptionsType(seedConfig.connectorCrawlExtender)
    val senderService = new SenderToChannelService(channelToFramework)
    val serviceId = ServiceChainMonitor.generateNextId("Configure Framework")
    senderService.invoke(connectorCrawlOptions, serviceId)
  }

  /**
   * Launched on first access, which is runCrawlForSeed or, outside resume and refresh runs, the
   * fatal-error path.
   */
  lazy val channelToConnectorFramework: TwoWayChannel = launchConnectorFramework()

  /**
   * Volatile because it is written on the run thread and read by output tasks running on the
   * output scheduler.
   */
  @volatile private var resumeRefreshChannel: Option[TwoWayChannel] = None

  /**
   * The output adapter and storage must be ready before the crawl starts, and this call blocks
   * until CrawlState reports completion.
   */
  def run(): Unit = {
    Logger.info(t("Starting crawl for seed..."))
    initStorageAndDebugWarning()
    runCrawlForSeed(seed)
    waitAndTerminateRun()
  }

  def resumeOrRefreshRun(run: ProgramModes.Value): Unit = {

    // Only Resume and Refresh are matched; any other mode raises a MatchError here before storage
    // is touched.
    run match {
      case ProgramModes.Resume => Logger.info(t("Resuming crawl for seed..."))
      case ProgramModes.Refresh => Logger.info(t("Refresh crawl for seed..."))
    }

    // Resume and refresh need an existing Ledger; otherwise StorageAdapterDoesNotExists is thrown
    // and nothing is launched.
    if (storageAdapter.storageExists) {
      initStorageAndDebugWarning()
      resumeRefreshRun(storageAdapter, seed, run)
      waitAndTerminateRun()
    }
    else {
      throw new StorageAdapterDoesNotExists
    }
  }

  def initStorageAndDebugWarning() = {
    outputAdapter.setup()
    fullNodeDebugWarning()

    // Create the storage for the refresh and resume options, to have the Ledger available to work with
    Logger.trace("Create the Ledger for refresh and resume options, if it doesn't exists already.")
    storageAdapter.createPersistStorage()

    // Set the Storage Adapter timestamp reference
    StorageAdapterMisc.storageTimestampRef = System.currentTimeMillis
  }

  def waitAndTerminateRun(): Unit = {
    // Waits with no time limit; once it returns the future is complete, so result.value.get below
    // is always defined.
    val result = CrawlState.blockUntilComplete(Duration.Inf)

    // Tear down the output adapter once we're finished, before main goes on to exit.
    Logger.trace("Future completed. Closing the database for Storage Adapter")
    outputAdapter.teardown()

    // Either outcome is only logged; a failed run still ends normally after teardown.
    result.value.get match {
      case Success(_) => Logger.debug("Running tasks completed successfully ")
      case Failure(_) => Logger.debug("Running tasks failed.")
    }

    Logger.info(t("Terminating crawl for seed..."))
  }

  def fullNodeDebugWarning() = {
    if (globalConfig.debugging.fullNodeDebugging) {
      val enabled = t("FULL NODE DEBUGGING IS ENABLED.")
      val warning = t("THIS WILL LIKELY REQUIRE MUCH MORE MEMORY AND GREATLY HINDER PERFORMANCE.")
      val disable = t("To disable, set debugging.full_node_debugging = false")
      // The star border is sized to the longest line, the translated warning, so it adjusts to the
      // locale.
      Logger.warn("*" * warning.length)
      Logger.warn(enabled)
      Logger.warn(enabled)
      Logger.warn(warning)
      Logger.warn(enabled)
      Logger.warn(enabled)
      Logger.warn(disable)
      Logger.warn("*" * warning.length)
    }
  }
}

/**
 * Thrown by resumeOrRefreshRun when no persistent storage exists to resume or refresh from.
 */
class StorageAdapterDoesNotExists extends RuntimeException with Translate {
  override def getLocalizedMessage: String = mf(t("The Storage Adapter for resume/refresh option was not created"))
}
