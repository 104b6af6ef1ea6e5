/*
 * Builds one shared fixed-size Monix scheduler for output adapters, sized from a system property
 * when `global` is first used, with each task run asynchronously.
 */
package com.ibm.watson.crawler.outputadapter

import com.ibm.watson.crawler.common.Logging
import com.ibm.watson.crawler.configuration.GlobalConfigDefault
import monix.execution.schedulers.ExecutionModel
import monix.execution.{ Scheduler => MonixScheduler }
import scala.util.Try

object OutputAdapterScheduler extends Logging {

  // Falls back to 30 threads when the property holds no valid integer
  def getFixedPoolSizeFromProperty(property: String): Int = {
    // An unset property also yields 30.
    Try(Integer.parseInt(System.getProperty(property, "30"))).getOrElse(30)
  }

  /**
   * AlwaysAsyncExecution forks every task instead of running it on the caller's thread.
   */
  def getAsyncFixedPool(poolName: String, poolSize: Int): MonixScheduler = MonixScheduler.fixedPool(
    name = poolName, poolSize, executionModel = ExecutionModel.AlwaysAsyncExecution
  )

  /**
   * Lazy, so the property is read once; later changes are ignored.
   */
  lazy val global: MonixScheduler = {
    val poolSize = getFixedPoolSizeFromProperty(GlobalConfigDefault.numThreadsProperty)
    if (Logger.isInfoEnabled) {
      Logger.info(mf(t("Output adapter thread pool size set to {0}"), poolSize))
    }
    getAsyncFixedPool("crawler-output-adapter", poolSize)
  }

}
