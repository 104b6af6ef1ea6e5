package com.ibm.watson.crawler.connectorframeworkinputadapter

import java.sql.Timestamp
import java.util.concurrent.atomic._

import monix.eval.Task
import monix.execution.CancelableFuture

import scala.collection.concurrent.TrieMap
import scala.concurrent.duration.Duration
import scala.concurrent._
import com.ibm.watson.crawler.common.Logging
import com.ibm.watson.crawler.common.storagedatatype.{CurrentTime, EmptyString}
import com.ibm.watson.crawler.configuration.ProgramModes
import com.ibm.watson.crawler.connectorframeworkinputadapter.net.{TwoWayChannel, XmlSocketMessage}
import com.ibm.watson.crawler.connectorframeworkinputadapter.utils.Heartbeat
import com.ibm.watson.crawler.connectorframeworkinputadapter.vxml.ReEnqueue
import com.ibm.watson.crawler.storageadapterinterface.StorageAdapterMisc.storageTimestampRef
import com.ibm.watson.crawler.storageadapterinterface.{CrawlingState, PersistState}
import com.ibm.watson.crawler.common.{IndexableUriId, _}

/**
  * This singleton tracks the state of URLs to crawl
  * The main "connectorQueue" is the queue of URLs to crawl. When the queue is initialized, all the
  * URLs to crawl (from seed documents) are added to the queue.
  *
  * This queue will be dequeued and sent serially via TCP/IP to the CFA.
  */
object CrawlState extends Logging {
  import com.ibm.watson.crawler.connectorframeworkinputadapter.CrawlState.CrawlStateUtils._
  import com.ibm.watson.crawler.connectorframeworkinputadapter.CrawlState.CrawlStateActions._

  private var connectorQueue: List[ReEnqueue] = List[ReEnqueue]()
  /**
   * Keyed by URL id; putting an id that is already present replaces the node and returns the
   * previous one.
   */
  private val pendingFromInputAdapter: scala.collection.concurrent.Map[IndexableUriId, ReEnqueue] = TrieMap[IndexableUriId, ReEnqueue]()
  /**
   * The value is the time the id was added, from CurrentTime.getTime.
   */
  private val pendingFromOutputAdapter: scala.collection.concurrent.Map[IndexableUriId, Long] = TrieMap[IndexableUriId, Long]()

  /**
    * This class holds methods to determine the state of the crawl or when to take certain actions
    */
  object CrawlStateUtils {

    /**
     * Both limits stay at -1 until set. At -1 every capacity check reports full, so
     * replenishWorkForInputAdapter waits forever outside TestIt.
     */
    var input_limit: Int = -1
    var output_limit: Int = -1

    /**
     * The sleep time in milliseconds between output capacity checks.
     */
    val WaitForAvailableOutputCapacityTime: Int = 1000

    /**
     * The sleep time in milliseconds between checks that all output has finished.
     */
    val WaitForCompletionPollTime: Int = 50

    val totalEnqueuedUrls: AtomicLong = new AtomicLong(0)
    val totalSuccessfullyOutput: AtomicLong = new AtomicLong(0)
    val totalOutputFailure: AtomicLong = new AtomicLong(0)

    def hasNodesEnqueued: Boolean = connectorQueue.nonEmpty

    def hasRemainingInput: Boolean = pendingFromInputAdapter.nonEmpty

    def hasRemainingOutput: Boolean = pendingFromOutputAdapter.nonEmpty

    def remainingNodesEnqueued: Int = connectorQueue.size

    def remainingInputCount: Int = pendingFromInputAdapter.size

    def remainingOutputCount: Int = pendingFromOutputAdapter.size

    def pendingContains(uniqueURI: IndexableUriId): Boolean = pendingFromInputAdapter.contains(uniqueURI)

    def queuesAreNonEmpty: Boolean = hasRemainingInput || hasRemainingOutput

    def resultsPending: Boolean = {
      // Under TestIt, results also count as pending only while TestIt reports work remaining.
      if (TestIt.enabled)
        pendingFromInputAdapter.nonEmpty && TestIt.workRemaining
      else
        pendingFromInputAdapter.nonEmpty
    }

    /**
      * Calculates the amount of output elements that can be handled without reaching output capacity
      *
      * @param pendingFromOutputAdapterSize the number of output elements that are remaining
      * @return the number of output elements that can be handled without reaching output capacity
      */
    def calculateUnusedOutputCapacity(pendingFromOutputAdapterSize: Int): Int = {
      // Under TestIt the pending size is ignored and capacity is 1 while work remains, otherwise
      // 0.
      val result = if (TestIt.enabled) {
        Logger.debug("TestIt is enabled, so unused output capacity is either 0 or 1.")
        if (TestIt.workRemaining) {
          1
        } else {
          0
        }
      } else {
        // For example, output_limit 50 with 48 pending gives 2. More pending than the limit gives
        // a negative value, which still counts as full.
        output_limit - pendingFromOutputAdapterSize
      }

      Logger.debug(s"Unused output capacity calculated is $result.")

      result
    }

    /**
      * Calculates the amount of input elements that can be handled without reaching input capacity
      *
      * @param pendingFromInputAdapterSize the number of input elements that are remaining
      * @return the number of input elements that can be handled without reaching input capacity
      */
    def calculateUnusedInputCapacity(pendingFromInputAdapterSize: Int): Int = {
      // For example, input_limit 20 with 20 pending gives 0, so nothing more is sent.
      input_limit - pendingFromInputAdapterSize
    }

    /**
      * Returns if the output capacity is full
      *
      * @return true if the output capacity is full, false if its not
      */
    def outputCapacityIsFull: Boolean = calculateUnusedOutputCapacity(pendingFromOutputAdapter.size) <= 0

    /**
      * Returns if the output capacity is not full
      *
      * @return true if the output capacity is not full, false if it is full
      */
    def hasOutputCapacity: Boolean = !outputCapacityIsFull

    /**
      * Returns if the input capacity is full
      *
      * @param pendingFromInputAdapterSize the number of input elements that are remaining
      * @return true if the input capacity is full, false if it's not
      */
    def inputCapacityIsFull(pendingFromInputAdapterSize: Int): Boolean = calculateUnusedInputCapacity(pendingFromInputAdapterSize) <= 0

  }

  /**
    * This class holds methods to change the state of the crawl
    */
  object CrawlStateActions {
    private var storageAdapter: Option[PersistState] = None

    def initStorageAdapter(adapter: PersistState): Unit = storageAdapter = Some(adapter)

    /**
      * Adds a re-enqueue node to the head of the connector queue
      *
      * @param node The node to enqueue
      */
    def addNodeToQueue(node: ReEnqueue): Unit = {

      totalEnqueuedUrls.incrementAndGet()
      // Prepending means a re-enqueued node is the next one taken by splitAt. The counter rises
      // even if the same URL is already queued.
      connectorQueue = List[ReEnqueue](node) ++ connectorQueue
    }

    /**
      * Adds a node to the pending input queue
      *
      * @param reEnqueuedNode The node to add to the pending input queue
      */
    def addNodeToPendingInput(reEnqueuedNode: ReEnqueue): Option[ReEnqueue] = {
      // Get the ID of the node
      val nodeUrl = reEnqueuedNode.getUrl().getOrElse {
        // The node text is cut to 200 characters to keep the message short.
        throw new Exception(mf(t("There was no URL for the reenqueued node: {0}"), reEnqueuedNode.toString.take(200)))
      }
      // Add it to the pending input queue.
      pendingFromInputAdapter.put(nodeUrl, reEnqueuedNode)
    }

    /**
      * Adds a node to the pending output queue
      * This queue is used to keep track of the documents we are waiting to be sent to OA
      *
      * @param uniqueUriId The node to add to the pending output queue
      */
    def addNodeToPendingOutput(uniqueUriId: IndexableUriId): Unit = {
      Logger.trace(s"Add node $uniqueUriId to output adapter")
      pendingFromOutputAdapter.put(uniqueUriId, CurrentTime.getTime)
    }

    /**
      * Removes a node from the pending output queue
      *
      * @param uniqueUri The URI id of the node to remove
      * @param success should be true if the node was successfully output. False if there was an output failure
      */
    def removeNodeFromPendingOutput(uniqueUri: IndexableUriId, success: Boolean): Unit = {
      // The counters are updated before removal, so an id that was never pending is still counted
      // before the exception is thrown.
      if (success) {
        totalSuccessfullyOutput.getAndIncrement()
      } else {
        totalOutputFailure.getAndIncrement()
      }

      Logger.debug(s"Removing node $uniqueUri from output adapter queue")

      // Remove the node from the pending output queue
      pendingFromOutputAdapter.remove(uniqueUri).getOrElse({
        val errorMsg = mf(t("Unable to remove {0} from pendingFromOutputAdapter; it was not there."), uniqueUri)
        Logger.error(errorMsg)
        throw new RuntimeException(errorMsg)
      })
    }

    /**
      * Looking in the Pending Queue for an URL that matches given URL. If there is a match, remove from the Pending Queue
      *
      * @param crawlUrlNode Node that is being removed from the Pending Queue
      * @param status       Status of the crawled URL
      */
    def removeNodeFromInputAdapterPending(crawlUrlNode: scala.xml.Node, status: CrawlingState.Value): Unit = {
      // The node is wrapped only to derive its id. A node without a URL throws instead of being
      // ignored.
      val t = new ReEnqueue(crawlUrlNode)
      val uniqueURI: IndexableUriId = t.getUrl() match {
        case Some(x) => x
        case None =>
          Logger.debug(s"There was no match in the Pending Queeue for the node: ${crawlUrlNode.toString.take(200)}")
          throw new Exception(s"There was no match in the Pending Queeue for the node: ${crawlUrlNode.toString.take(200)}")
      }

      removeURLFromInputAdapterPending(uniqueURI)
    }

    /**
      * Removes a given IndexableUriId from the Pending Queue of Input Adapter
      *
      * @param uri IndexableUriId to be removed
      */
    def removeURLFromInputAdapterPending(uri: IndexableUriId): Unit = {
      // Let's remove it now
      pendingFromInputAdapter.remove(uri)
    }

    /**
      * Updates the ledger storage with IndexableUriId and corresponding state
      *
      * @param uri      IndexableUriId of the crawled URL
      * @param state    CrawlingState of the crawled URL
      * @param crawlUrl URL string of the crawled URL
      */
    def updateLedger(uri: IndexableUriId, state: CrawlingState.Value, crawlUrl: String): Unit = storageAdapter.foreach(_.addUriState(uri, state, crawlUrl))

    /**
      * Get the corresponding node in the pendingFromOutputAdapter map
      *
      * @param unqiueUri IndexableUriId of the node to be fetched
      * @return Option of the fetched node
      */
    def getNodeFromTrackOutput(unqiueUri: IndexableUriId): Option[Long] = pendingFromOutputAdapter.get(unqiueUri)

    /**
      * Get the current ConnectorQueue
      *
      * @return the current ConnectorQueue
      */
    def getConnectorQueue: List[ReEnqueue] = connectorQueue

    /**
      * Get the current Pending Queue for Input Adapter
      *
      * @return Pending Queue for Input Adapter
      */
    def getPendingFromInputAdapter: scala.collection.concurrent.Map[IndexableUriId, ReEnqueue] = pendingFromInputAdapter

    /**
      * Get the current Tracking Map for Output Adapter
      *
      * @return Tracking Map for Output Adapter
      */
    def getPendingFromOutputAdapter: scala.collection.concurrent.Map[IndexableUriId, Long] = pendingFromOutputAdapter

    /**
      * Get the total count of the enqueued URLs
      *
      * @return Total count of the enqueued URLs
      */
    def getTotalEnqueuedUrls: AtomicLong = totalEnqueuedUrls

    /**
      * Get the total count of the successfully output URLs
      *
      * @return Total count of the successfully output URLs
      */
    def getTotalSuccessfullyOutput: AtomicLong = totalSuccessfullyOutput

    /**
      * Get the total count of the output failure URLs
      *
      * @return Total count of the output failure URLs
      */
    def getTotalOutputFailure: AtomicLong = totalOutputFailure

    /**
      * Initialize the connector queue with the seed
      *
      * @param seed List of nodes to be added into the connectorQueue
      */
    def initializeConnectorQueue(seed: List[ReEnqueue]): Unit = {
      // The queue is set before the ledger writes. A seed without a URL makes .get throw partway
      // through, after earlier seeds were recorded.
      connectorQueue = seed
      seed.foreach { oneSeed =>
        updateLedger(oneSeed.getUrl().get, CrawlingState.Unretrieved, oneSeed.crawlUrl.toString)
      }
    }

    /**
      * Clear the pending queues
      */
    def clearQueues(): Unit = {
      // connectorQueue is not touched here; callers replace it right afterwards.
      pendingFromInputAdapter.clear()
      pendingFromOutputAdapter.clear()
    }

    /**
      * Shutdown the crawl properly
      */
    def shutdownEverythingClear(): Unit = {
      // Statistics are logged before the database is closed because both go through the storage
      // adapter. cleanQueues leaves the pending output map as it is.
      Logger.debug("Clearing State for Shutdown.")
      displayStatistics()
      shutDownDatabase()
      cleanQueues()
      stopHeartBeat()
    }

    /**
      * Show the crawl statistics
      */
    def displayStatistics(): Unit = {
      storageAdapter.foreach(_.logStatistics(new Timestamp(storageTimestampRef)))
    }

    /**
      * Close the DB connection
      */
    def shutDownDatabase(): Unit = {
      storageAdapter.foreach(_.commitAndCloseConnection())
    }

    /**
      * Reset the queues
      */
    def cleanQueues(): Unit = {
      connectorQueue = List.empty
      pendingFromInputAdapter.clear()
    }

    /**
      * Interrupt the heartBeatThread
      */
    def stopHeartBeat(): Unit = {
      // The heartbeat thread is only interrupted, not joined. Nothing happens if it was never
      // started.
      Heartbeat.heartbeatThread.foreach(_.interrupt())
    }

    /**
      * Restores a previous state from storage and resumes or refreshes that crawl
      *
      * @param run the mode the crawler is in
      */
    def restore(run: ProgramModes.Value, seed: List[ReEnqueue]): Unit = {
      // This map is filled in place by getNodesForInputQueue and then passed to
      // moveNodesFromOutput, so the list built there also holds the Retrieving and RetrievingError
      // nodes, and all of them are reset to Unretrieved.
      val EmptyInputQueue = TrieMap[IndexableUriId, ReEnqueue]()

      val inputAdapterStates: List[CrawlingState.Value] = List[CrawlingState.Value](
        CrawlingState.Retrieving,
        CrawlingState.RetrievingError
      )
      val outputAdapterStates: List[CrawlingState.Value] = List[CrawlingState.Value](
        CrawlingState.RetrievedForOutput,
        CrawlingState.Submitting,
        CrawlingState.SubmittingError
      )
      val finishedStates: List[CrawlingState.Value] = List[CrawlingState.Value](
        CrawlingState.Submitted
      )

      // storageAdapter.get throws if initStorageAdapter has not been called.
      connectorQueue = getNodesForConnectorQueue(CrawlingState.Unretrieved)
      Logger.info(mf(t("{0} URLs not previously retrieved added to the queue."), connectorQueue.length.toString))
      val nodesFromInput = getNodesForInputQueue(inputAdapterStates, EmptyInputQueue)

      // Only Resume and Refresh are matched; any other mode raises a MatchError after
      // connectorQueue has already been replaced.
      run match {
        case ProgramModes.Resume =>
          Logger.debug("Resume the previous crawl using the original seed.")
          val nodesFromOutput = moveNodesFromOutput(outputAdapterStates, nodesFromInput)
          // Recovered nodes are prepended, so they are sent before the never-retrieved ones. Their
          // order follows the map's iteration order.
          connectorQueue = nodesFromOutput ::: connectorQueue
          if (connectorQueue.isEmpty) {
            Logger.warn(t("There is no work to resume. Run a normal crawl instead."))
          } else {
            Logger.info(mf(t("{0} URLs previously retrieved but incomplete will be retrieved."), nodesFromOutput.length.toString))
          }

        case ProgramModes.Refresh =>
          Logger.debug("Refresh the previous crawl using the original seed.")
          // Refresh also pulls Submitted URLs, so finished documents are reset to Unretrieved and
          // crawled again.
          val nodesFromOutput = moveNodesFromOutput(outputAdapterStates ::: finishedStates, nodesFromInput)
          Logger.info(mf(t("{0} URLs previously retrieved will be retrieved again."), nodesFromOutput.length.toString))
          connectorQueue = nodesFromOutput ::: connectorQueue
      }

      Logger.info(mf(t("At least {0} URLs will be retrieved."), connectorQueue.length.toString))
    }

    /**
      * Get all the given states from outputadapter and move them to unretrieved
      *
      * @param listOfStates OA states to move to unretrieved
      * @param initListOfNodes initial list of the nodes to be appended to
      * @return List of ReEnqueue elements from output adapter
      */
    def moveNodesFromOutput(listOfStates: List[CrawlingState.Value], initListOfNodes: scala.collection.concurrent.Map[IndexableUriId, ReEnqueue]): List[ReEnqueue] = {
      val nodesFromOutput = getNodesForInputQueue(listOfStates, initListOfNodes)
      nodesFromOutput.flatMap { keyValue =>
        // Every returned node is marked Unretrieved in the ledger. The flatMap of a single-element
        // list acts as a map.
        changeUriState(keyValue._1, CrawlingState.Unretrieved)
        List(keyValue._2)
      }.toList
    }

    def changeUriState(uri: IndexableUriId, state: CrawlingState.Value): Unit = {
      // Passes EmptyString as the crawl URL, since only the state changes.
      storageAdapter.foreach(_.addUriState(uri, state, EmptyString))
    }

    /**
      * Gets the ReEnqueues from input adapter for given states
      *
      * @param listOfStates states to get from input adapter
      * @param result       initial list of the nodes to be appended to
      * @return List of ReEnqueue from input adapter
      */
    def getNodesForInputQueue(listOfStates: List[CrawlingState.Value], result: scala.collection.concurrent.Map[IndexableUriId, ReEnqueue]): scala.collection.concurrent.Map[IndexableUriId, ReEnqueue] = {
      // newResult is the same map object as result, so the caller's map is changed in place. For
      // an id found under more than one state, the first state in listOfStates wins because
      // existing keys are never overwritten.
      val newResult = result
      listOfStates.foreach(state => {
        val allInput = getUrisForInputAdapterQueue(state)
        // The yielded values are discarded; the loop runs only for the put side effect.
        for (uri <- allInput) yield {
          if (!newResult.contains(uri._1)) {
            newResult.put(uri._1, uri._2)
          }
        }
      })
      newResult
    }

    /**
      * Populates outputqueue with given states
      *
      * @param listOfStates list of states to populate outputqueue with
      */
    def populateOutputQueue(listOfStates: List[CrawlingState.Value]): Unit = {
      listOfStates.foreach(state => {
        getUrisForOutputAdapterQueue(state) foreach { keyValue =>
          pendingFromOutputAdapter.put(keyValue._1, keyValue._2)
          // Entries loaded here are marked Submitted in storage as they are tracked.
          changeUriState(keyValue._1, CrawlingState.Submitted)
        }
      })
    }

    /**
     * These three lookups throw if the storage adapter has not been set.
     */
    def getNodesForConnectorQueue(state: CrawlingState.Value): List[ReEnqueue] = storageAdapter.get.getAllUnfinishedUri(state)

    def getUrisForInputAdapterQueue(state: CrawlingState.Value): scala.collection.concurrent.Map[IndexableUriId, ReEnqueue] = storageAdapter.get.getStoredUriForInputAdapter(state)

    def getUrisForOutputAdapterQueue(state: CrawlingState.Value): scala.collection.concurrent.Map[IndexableUriId, Long] = storageAdapter.get.getStoredUriForOutputAdapter(state)
  }

  /**
    * Initializes the CrawlState object with default variables
    *
    * @param storageAdapter storage layer
    * @param seed           id and url to connectorQueue
    * @return initialized CrawlState object
    */
  def init(storageAdapter: PersistState, seed: List[ReEnqueue]): CrawlState.type = {
    Logger.debug("Initialize crawl state")

    initStorageAdapter(storageAdapter)
    // The pending maps are emptied before the seed becomes the queue, so state from an earlier
    // crawl does not mix in.
    clearQueues()
    initializeConnectorQueue(seed)

    // Kick start the heartbeat
    if (Logger.isDebugEnabled) {
      // The heartbeat only runs when debug logging is on.
      Heartbeat.heartbeatThread = Option(thread(Heartbeat(), Some("CrawlState Heartbeat")))
    }
    this
  }

  /**
    * Initializes the CrawlState object using storage and refreshes/resumes it
    *
    * @param storageAdapter storage layer
    * @param seed           id and url to connectorQueue
    * @param run            mode of the crawler
    * @return initialized CrawlState object
    */
  def initResumeRefresh(storageAdapter: PersistState, seed: List[ReEnqueue], run: ProgramModes.Value): CrawlState.type = {
    Logger.debug(s"Initialize $run state")

    // Set storage adapter
    initStorageAdapter(storageAdapter)
    clearQueues()
    // Restore previous state and resume/refresh crawl
    restore(run, seed)
    this
  }

  /**
    * Utility to run a function in a separate thread.
    *
    * @param f function to run
    */
  private def thread[F](f: => F, name: Option[String] = None): Thread = {
    val t = new Thread(new Runnable {
      override def run(): Unit = f
    })
    // The thread is started before it is named, so it can begin running under the default name.
    t.start()
    name.foreach(t.setName)
    t
  }

  /**
    * Blocks until crawling is finished, with a timeout.
    *
    * @param timeout the maximum time to wait
    */
  def blockUntilComplete(timeout: Duration): CancelableFuture[Unit] = {
    // Block here until the crawl is complete
    val message = awaitingCompletionMessage(remainingOutputCount)
    Logger.info(mf(message, remainingOutputCount))
    import monix.execution.Scheduler.Implicits.global
    // Await.ready throws a TimeoutException if the output work is not finished within timeout.
    Await.ready(awaitCompletedOutputAdapter.runAsync, timeout)
  }

  private def awaitingCompletionMessage(numberRemaining: Int) = {
    tn("Waiting for {0} in-flight document to finish processing...",
      "Waiting for {0} in-flight documents to finish processing...", numberRemaining)
  }

  /**
    * Waits until the output queue is empty.
    *
    * @return a Task for the status of the completed output adapter
    */
  private def awaitCompletedOutputAdapter: Task[Unit] = {
    // Returns at once under TestIt. Otherwise it loops until both pending maps are empty, though
    // only the output count is logged.
    Task.fork(Task.eval {
      var remainingTasksCount = remainingOutputCount
      while (!TestIt.enabled && queuesAreNonEmpty) {
        val newRemainingCount = remainingOutputCount
        // Only output message if the state of the remaining tasks changed
        if (newRemainingCount != remainingTasksCount) {
          Logger.info(mf(awaitingCompletionMessage(newRemainingCount), newRemainingCount))
          remainingTasksCount = newRemainingCount
        }
        Thread.sleep(WaitForCompletionPollTime)
      }
    })
  }

  /**
    * Send nodes from seed until the inputCapacity limit is reached.
    * Blocks if outputcapacity is full.
    */
  def replenishWorkForInputAdapter(twoWayChannel: TwoWayChannel): Unit = {
    // Determine how many more inputs can be sent
    val numOfInputToSend: Int = CrawlStateUtils.calculateUnusedInputCapacity(pendingFromInputAdapter.size)

    // Sleep while there is no available output capacity (this is when we are currently at our output capacity
    // and need to wait for OA to finish for any more input to be sent
    while (!TestIt.enabled && outputCapacityIsFull) {
      Logger.debug(s"ConnectorQueue size is: ${connectorQueue.size}")
      Thread.sleep(CrawlStateUtils.WaitForAvailableOutputCapacityTime)
    }

    Logger.trace(s"About to send $numOfInputToSend nodes to connector")

    // Split list by how many nodes can be sent
    val (sendToInputAdapter, newTail) = connectorQueue.splitAt(numOfInputToSend)

    Logger.trace(s"Sending to CFA: $sendToInputAdapter")

    // Send the desired amount of nodes from the queue
    sendToInputAdapter foreach { node =>
      twoWayChannel.sendOneMessage(XmlSocketMessage(node.crawlUrl.toString()))
      addNodeToPendingInput(node)
      Logger.trace(s"Sent node crawl url: ${node.crawlUrl.toString()}")
      updateLedger(node.getUrl().get, CrawlingState.Retrieving, node.crawlUrl.toString())
    }
    // connectorQueue is replaced only after every send succeeds. If a send throws, already-sent
    // nodes stay in the queue and also remain in the pending input map.
    connectorQueue = newTail
  }

}
