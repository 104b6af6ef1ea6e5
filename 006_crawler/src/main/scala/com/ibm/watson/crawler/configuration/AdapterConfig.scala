/*
 * Supplies the input and output adapter sections from the shared global configuration, throwing
 * MissingRequiredConfiguration when either is absent, and reads files stored beside the
 * configuration file.
 */
package com.ibm.watson.crawler.configuration

import java.nio.file.Files

import com.ibm.watson.crawler.common.Logging
import com.typesafe.config.Config

trait AdapterConfig extends Logging {
  protected val globalConfig: GlobalConfig

  protected def outputAdapter: Config = {
    globalConfig.outputAdapter.getOrElse(throw new MissingRequiredConfiguration(GlobalConfigProperties.OutputAdapter))
  }

  protected def inputAdapter: Config = {
    globalConfig.inputAdapter.getOrElse(throw new MissingRequiredConfiguration(GlobalConfigProperties.InputAdapter))
  }

  protected def readFileRelativeToGlobalConfig(name: String): String = {
    // resolveSibling uses the configuration file's directory, so "a.conf" next to
    // "/etc/c/main.conf" reads "/etc/c/a.conf"; bytes decode with the platform charset.
    new String(Files.readAllBytes(globalConfig.configLocation.resolveSibling(name)))
  }
}
