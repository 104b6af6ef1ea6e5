package com.ibm.watson.crawler.retry

import scala.annotation.tailrec
import scala.concurrent.duration.Duration
import scala.util.{Failure, Success, Try}

import com.ibm.watson.crawler.common.Logging

/**
 * Every exception of a retried call that finally failed, oldest first.
 */
case class RetryFailure(exceptions: Seq[Throwable], attempts: Int)
  extends RuntimeException(s"Failed after $attempts attempt(s): ${exceptions.lastOption.getOrElse("")}", exceptions.lastOption.orNull)

object ExponentialBackoffRetryManager extends Logging {
  sealed trait RetryDecision
  case object RetryAgain extends RetryDecision
  case object FailPermanently extends RetryDecision

  /**
   * Decides for a failure whether another attempt is made; a failure it does not cover fails at once.
   */
  type ExceptionHandler = PartialFunction[Throwable, RetryDecision]

  /**
   * Runs block until it succeeds, the handler says FailPermanently, or maxAttempts attempts were
   * made. Attempt n+1 waits delay * exponentBase^(n-1). Any final failure is a RetryFailure.
   */
  def retry[T](maxAttempts: Int, delay: Duration, exponentBase: Int, handler: ExceptionHandler)(block: => Try[T]): Try[T] = {
    @tailrec
    def attempt(n: Int, failures: Vector[Throwable]): Try[T] = Try(block).flatten match {
      case success @ Success(_) => success
      case Failure(ex) =>
        val all = failures :+ ex
        val decision = handler.applyOrElse(ex, (_: Throwable) => FailPermanently)
        if (decision == RetryAgain && n < maxAttempts) {
          val wait = (delay * math.pow(exponentBase, n - 1)).toMillis
          Logger.debug(s"Attempt $n failed with $ex; retrying in $wait ms")
          if (wait > 0) Thread.sleep(wait)
          attempt(n + 1, all)
        } else {
          Failure(RetryFailure(all, n))
        }
    }
    attempt(1, Vector.empty)
  }

  def retry[T](maxAttempts: Int, delay: Duration, exponentBase: Int, handler: ExceptionHandler, block: () => Try[T])(implicit d: DummyImplicit): Try[T] =
    retry(maxAttempts, delay, exponentBase, handler)(block())
}
