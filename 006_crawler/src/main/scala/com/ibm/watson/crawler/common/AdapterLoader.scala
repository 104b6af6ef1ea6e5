/*
 * Builds the configured output adapter by reflection, reading a class name from the output adapter
 * config section, loading that class and calling its GlobalConfig constructor. Each step runs
 * inside Try, so failures come back as a Failure instead of being thrown.
 */
package com.ibm.watson.crawler.common

import scala.util.{Try,Failure}

import net.ceedubs.ficus.Ficus._

import com.typesafe.config.Config

import com.ibm.watson.crawler.common.exceptions._
import com.ibm.watson.crawler.configuration.{GlobalConfig, GlobalConfigProperties, MissingRequiredConfiguration}
import com.ibm.watson.crawler.outputadapter.OutputAdapter

case class AdapterLoader(globalConfig: GlobalConfig) extends Logging {
  // The adapter class must provide a constructor taking the GlobalConfig
  private def createNewInstanceWithGlobalConfig[A <: OutputAdapter](clazz: Class[A]): OutputAdapter = {
    val outputAdapterConstructor = clazz.getConstructor(classOf[GlobalConfig])
    val outputAdapter = outputAdapterConstructor.newInstance(globalConfig)
    outputAdapter
  }

  def outputAdapterInstance = {
    for {
      clsStr <- Try(getOutputAdapterClass(globalConfig.outputAdapter))
      clsInstance <- Try(Class.forName(clsStr).asInstanceOf[Class[OutputAdapter]])
      res <- Try(createNewInstanceWithGlobalConfig(clsInstance)).recoverWith {
        // The class has no constructor taking GlobalConfig.
        case e: NoSuchMethodException => Failure(new MalformedOutputAdapter(clsStr, e))
        // The adapter's own constructor threw; the error is logged and returned unchanged, while
        // unmatched exceptions stay as they are.
        case e: java.lang.reflect.InvocationTargetException =>
          Logger.error(t("Cannot create the output adapter instance"))
          Failure(e)
      }
    } yield res
  }

  private def getOutputAdapterClass(outputAdapterSection: Option[Config]) =
    outputAdapterSection match {
      case Some(section) => section.as[String]("class")
      // This throw becomes a Failure through the Try that calls this method.
      case None => throw new MissingRequiredConfiguration(GlobalConfigProperties.OutputAdapter)
    }
}
