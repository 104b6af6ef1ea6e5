/*
 * Unit tests of retry with zero or short delays. Transient failures are retried up to the attempt
 * limit, while permanent and unmatched failures stop after the first call. Every failure ends up
 * in the RetryFailure, and a thrown exception counts like a returned Failure.
 */
package com.ibm.watson.crawler.retry

import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

import org.junit.Assert._
import org.junit.Test

import com.ibm.watson.crawler.retry.ExponentialBackoffRetryManager._

class ExponentialBackoffRetryManagerTest {
  class Transient extends RuntimeException
  class Permanent extends RuntimeException

  /**
   * Covers only Transient and Permanent; IllegalStateException falls outside it and so fails at
   * once.
   */
  private val handler: ExceptionHandler = {
    case _: Transient => RetryAgain
    case _: Permanent => FailPermanently
  }

  /**
   * Returns a block that fails its first n calls and then succeeds with its call count, plus a
   * reader of that count; n = 2 gives two failures and then "after 3".
   */
  private def failingTimes(n: Int, error: => Throwable): (() => Try[String], () => Int) = {
    var calls = 0
    (() => { calls += 1; if (calls <= n) Failure(error) else Success(s"after $calls") }, () => calls)
  }

  @Test def retriesTransientFailuresUntilSuccess(): Unit = {
    val (block, calls) = failingTimes(2, new Transient)
    assertEquals(Success("after 3"), retry(3, 0.seconds, 2, handler)(block()))
    assertEquals(3, calls())
  }

  @Test def givesUpAfterMaxAttemptsWithEveryException(): Unit = {
    val (block, calls) = failingTimes(5, new Transient)
    retry[String](3, 0.seconds, 2, handler, block) match {
      case Failure(RetryFailure(exceptions, attempts)) =>
        assertEquals(3, attempts)
        assertEquals(3, exceptions.size)
        assertTrue(exceptions.forall(_.isInstanceOf[Transient]))
      case other => fail(other.toString)
    }
    assertEquals(3, calls())
  }

  @Test def permanentOrUnhandledFailuresStopAtOnce(): Unit = {
    for (error <- Seq(new Permanent, new IllegalStateException)) {
      val (block, calls) = failingTimes(5, error)
      val result = retry(4, 0.seconds, 2, handler)(block())
      // RetryFailure is a case class, so equality compares the exception list and the attempt
      // count: one exception, one attempt.
      assertEquals(Failure(RetryFailure(Seq(error), 1)), result)
      assertEquals(1, calls())
    }
  }

  @Test def waitsGrowByTheExponentBase(): Unit = {
    val (block, _) = failingTimes(2, new Transient)
    val start = System.nanoTime
    // The wait before attempt n+1 is delay * 3^(n-1): 100 ms after attempt 1 and 300 ms after
    // attempt 2, so at least 400 ms in all.
    assertTrue(retry(3, 100.millis, 3, handler)(block()).isSuccess)
    // 100 ms, then 300 ms
    assertTrue((System.nanoTime - start).nanos >= 400.millis)
  }

  @Test def aThrowingBlockCountsAsAFailure(): Unit = {
    var calls = 0
    // The by-name block throws instead of returning Failure; with maxAttempts 2 it is called
    // twice.
    val result = retry[String](2, 0.seconds, 1, handler)({ calls += 1; throw new Transient })
    assertTrue(result.failed.get.isInstanceOf[RetryFailure])
    assertEquals(2, calls)
  }
}
