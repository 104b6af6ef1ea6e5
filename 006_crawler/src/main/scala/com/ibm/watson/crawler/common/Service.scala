package com.ibm.watson.crawler.common

import scala.util.Try
import ServiceChainMonitor._

/**
  * A service is the basic processing unit in a pipeline. Its function is to perform some work
  * on the element that is passed in, outputting a transformed element.
  */
trait Service[In,Out] extends Logging {

  /**
    * Process the input to produce the output.
    * @param id a tracking ID to correlate service calls for the same seed
    * @return the output
    */
  def invoke(in: In, id:TrackingId) : Try[Out]
}
