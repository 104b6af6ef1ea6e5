package com.ibm.watson.crawler.connectorframeworkinputadapter

import scala.util.Success
import com.ibm.watson.crawler.common.Service
import com.ibm.watson.crawler.common.Tracking
import com.ibm.watson.crawler.common.ServiceChainMonitor.TrackingId
import com.ibm.watson.crawler.connectorframeworkinputadapter.net.Port
import com.ibm.watson.crawler.connectorframeworkinputadapter.net.TwoWayChannel
import com.ibm.watson.crawler.connectorframeworkinputadapter.net.XmlSocketMessage
import com.ibm.watson.crawler.connectorframeworkinputadapter.net.XmlSocketMessage.StopWorking
import com.ibm.watson.crawler.connectorframeworkinputadapter.configs.ConnectorFrameworkConfig
import scala.util.Try

/** Holds the one and only reference to the connector framework process that might be launched */
object ConnectorFrameworkService{ var frameworkProcess: Option[Process] = None }

/**
 * Service responsible as the first step in launching a connector framework process that will feed output to crawlers.
 */
case class ConnectorFrameworkLaunchService() extends Service[ConnectorFrameworkConfig, TwoWayChannel] 
		with Tracking[TwoWayChannel]{
  
  /** Uses the configuration parameter values to launch a process to run the connector framework */
  def invoke(config: ConnectorFrameworkConfig, id: TrackingId): Try[TwoWayChannel] = {
    Logger.debug("Connector Framework is launching with configuration: " + config)
    
    // create a one-time communication channel between this entry point and the connector framework
    val channel = TwoWayChannel.withTokenAndAction(config.TOKEN, port => {
      Logger.debug("Connector Framework service will start and connect to crawler on port " + port.number + ".")
      // Option(...) maps a null launch result to None. Each launch replaces the single shared
      // process reference, so only the most recent process stays reachable.
      ConnectorFrameworkService.frameworkProcess = Option( 
        (new FrameworkLauncher(config)).launchFramework(Port.unapply(port)) // *** Connector Framework process starts here ***
      )
    })
    
    Logger.debug("Connector Framework service launched, channel status: " + channel) 
      
    // The channel result is recorded for this tracking id before it is returned, so tracking also
    // sees a failed channel setup.
    updateTracking(id, channel)
    channel
  }
}

/**
 * Represents a connector crawl options XML string.
 */
case class ConnectorCrawlOptionsType(connectorCrawlOptions: String)

/**
 * Takes a preconfigured channel from connector framework to crawler, sends XML message containing information that the
 * connector framework uses to determine which of its crawlers to use and how to configure it.
 */
case class SenderToChannelService(channel: TwoWayChannel)
	extends Service[ConnectorCrawlOptionsType, TwoWayChannel] with Tracking[TwoWayChannel] {

  def invoke(config: ConnectorCrawlOptionsType, id: TrackingId): Try[TwoWayChannel] = {
    channel.sendOneMessage( XmlSocketMessage(config.connectorCrawlOptions) )
    
    // no response is received from the connector framework
    val result = Success(channel)
    // The result is Success whenever sendOneMessage returns without throwing. Nothing is read back
    // from the framework.
    updateTracking(id, result)
    result
  }
}

/**
 * Sends message to connector framework to tell it to stop and then closes the channel so this input adapter can stop.
 */
case class HaltConnectorService(channel: TwoWayChannel)
	extends Service[Unit, String] with Tracking[String] {
  
  def invoke(in: Unit, id: TrackingId): Try[String] = {
    // The stop message must go out before close(), since the closed channel can no longer carry
    // it.
    try channel.sendOneMessage( StopWorking )
    finally channel.close()
    Logger.info(t("The Connector Framework Input Adapter's service was signaled to halt."))
    Logger.debug("Sent <stop-working/> node to Connector Framework and closed the channel.")
    // This is reached only if sending and closing both return without throwing.
    val stopResult = Success("Stop-working node successfully sent and channel is now closed.")
    updateTracking(id, stopResult)
    stopResult
  }
}
