package com.ibm.watson.crawler.testoutputadapter

import com.ibm.watson.crawler.configuration.AdapterConfig
import com.ibm.watson.crawler.configuration.GlobalConfig

/**
 * This class is used to read in the configuration specific to the TestAdapter. This is passed
 * a GlobalConfig, where it will retrieve and read the "test" section of its output adapter
 * configuration.
 *
 */
class TestAdapterConfig(override val globalConfig: GlobalConfig) extends AdapterConfig {
  /**
   * Construction fails if the output adapter section, its "test" subsection or output_directory is
   * missing.
   */
  private val testConfig = globalConfig.outputAdapter.get.getConfig("test")

  // The path corresponding to the directory that results should be written to
  val outputDir: String = testConfig.getString("output_directory")
}
