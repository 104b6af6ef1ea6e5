package com.ibm.watson.crawler.common

/**
  * Each execution of the crawler exits with a code describing the result of the crawl.
  * Note that codes less than 2 as well as 128 are considered "generic" and are used as
  * is common for many programs.
  *
  */
object ExitCodes extends scala.Enumeration {
  /** Program terminated normally. */
  val Success = Value(0)
  /** Provided invalid program arguments. */
  val BadOption = Value(1)
  /** Program options specified that usage should be printed. */
  val UsagePrinted = Value(2)
  /** Program features not yet fully implemented stopped execution. */
  val UnimplementedFeature = Value(3)
  /** Required configuration information was not present. */
  val MissingConfig = Value(4)
  /** Fatal exception occurred. */
  val UnknownException = Value(128)
}
