package com.ibm.watson.crawler.common

/**
 * Process-wide shutdown flag. Once set, it stays set until reset; the last call wins, so an
 * interrupt after a regular shutdown replaces it.
 */
object ShutdownState extends Logging {

  object ShutdownType {
    sealed trait EnumVal
    case object Interrupt extends EnumVal
    case object Regular extends EnumVal
    case object None extends EnumVal
  }

  /** initial state does not have a shutdown */
  @volatile private var shutdownType: ShutdownType.EnumVal = ShutdownType.None

  /** sets the shutdown on regular to true */
  def regularShutdown() = shutdownType = ShutdownType.Regular

  /** set the interrupt to true */
  def interruptShutdown() = shutdownType = ShutdownType.Interrupt

  /** simple helper method */
  def isRegularShutdown() =
    if (shutdownType == ShutdownType.Regular) true else false

  /** simple helper method */
  def isInterruptShutdown() =
    if (shutdownType == ShutdownType.Interrupt) true else false

  /** simple helper method */
  def isNotRegularShutdown() = !isRegularShutdown()

  /** simple helper method */
  def isNotInterruptShutdown() = !isInterruptShutdown()

  /**
   * True for either shutdown kind, false only in the initial or reset state.
   */
  def isShuttingDown(): Boolean =
    if (isInterruptShutdown() || isRegularShutdown()) true else false

  def isNotShuttingDown(): Boolean =
    !isShuttingDown

  /** this is for testing purpose only */
  def reset(areYouSure: String) = {
    // Only this exact phrase, compared ignoring case, clears the state; any other value throws.
    if (areYouSure.equalsIgnoreCase("this is a test and I know I shouldn't use this in production")) {
      shutdownType = ShutdownType.None
    } else
      throw new RuntimeException("The ShudownState.reset command needs to have the proper value sent in")
  }
}
