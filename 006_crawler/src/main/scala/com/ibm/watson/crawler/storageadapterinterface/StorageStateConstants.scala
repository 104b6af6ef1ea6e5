package com.ibm.watson.crawler.storageadapterinterface

/**
 * All the states a (URI,platform) can have in Retriever.
 */
object CrawlingState extends Enumeration {
  /**
   * Error states take the negated number of the state they fail from, e.g. Retrieving 2 becomes
   * RetrievingError -2.
   */
  val Unretrieved = Value(1) // Initialized
  val Retrieving = Value(2)
  val RetrievingError = Value(-2)
  val RetrievedForOutput = Value(3)
  val Retrieved = Value(4)
  val Submitting = Value(5)
  val SubmittingError = Value(-5)
  val Submitted = Value(6)
  val Completed = Value(7)
  val UnknownError = Value(-6)

  val UnknownState = Value(0) // Failure in case the state is not found

  /* The list of states that we consider for a persisted recrawled url */
  val listOfStates = Seq(Unretrieved, Retrieving,
    RetrievedForOutput, Retrieved, Submitting, SubmittingError, Submitted, UnknownError)
}

object StorageAdapterMisc {
  /**
   * Set to the time this object is first accessed, not to the start of the program.
   */
  var storageTimestampRef = java.lang.System.currentTimeMillis()
}
