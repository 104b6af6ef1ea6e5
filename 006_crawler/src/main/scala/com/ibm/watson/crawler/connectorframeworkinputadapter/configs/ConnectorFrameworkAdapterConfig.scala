/*
 * Reads the "connector_framework" section of the adapter configuration and resolves its file names
 * against the directory of the main config file. The crawl config and seed files are turned into
 * VXML strings. seedConfig checks those strings for marker substrings and parses the seed into an
 * XML node with external entities disabled. ConnectorFrameworkConfig.apply then builds the JVM
 * system properties, jar directory, JVM arguments and temp directory from this config. Building
 * the config also sets a global debugging flag in XmlUtil.
 */
package com.ibm.watson.crawler
package connectorframeworkinputadapter.configs

import com.ibm.watson.crawler.common.ConfiguredFilter
import com.ibm.watson.crawler.configuration.{AdapterConfig, GlobalConfig}
import connectorframeworkinputadapter.configs.InputAdapterConfigs._
import connectorframeworkinputadapter.vxml.XmlUtil
import net.ceedubs.ficus.Ficus._

import javax.xml.parsers.SAXParserFactory

import scala.collection.JavaConversions._
import scala.concurrent.duration._
import scala.xml.{Node, XML}

class ConnectorFrameworkAdapterConfig(override val globalConfig: GlobalConfig) extends AdapterConfig {
  // Parse fields that need a little massaging from the config file
  private val crawl_config_file       : String = inputAdapter.as[String](CF_CrawlConfigFile)
  private val crawl_seed_file         : String = inputAdapter.as[String](CF_CrawlSeedFile)

  /**
   * resolveSibling swaps the config file's name for this one: a config at /etc/c/app.conf with
   * "crawl.xml" gives /etc/c/crawl.xml, while an absolute value is used as given.
   */
  val crawl_config_path               : String = globalConfig.configLocation.resolveSibling(crawl_config_file).toString

  val connectorConfig                 : String = new ConfigToVxml(crawl_config_path, "crawl_extender").toString
  var crawl_seed_path                 : String = globalConfig.configLocation.resolveSibling(crawl_seed_file).toString
  val crawlSeed                       : String = new ConfigToVxml(crawl_seed_path, "seed").toString
  val id_vcrypt_file                  : String = globalConfig.configLocation.resolveSibling(inputAdapter.as[String](CF_IdVcryptFile)).toString
  /**
   * A true setting yields ",trace" and false yields ",off"; the key is required.
   */
  val bootstrap_logging               : String = bootstrapLoggingValue(inputAdapter.as[Boolean](CF_BootstrapLogging))
  /**
   * A missing key gives an empty list, so no extra properties are added; each map entry becomes
   * one property.
   */
  val extraVmParams                   : List[JavaProperty] = {
                                          inputAdapter
                                            .getOrElse[Map[String,String]](CF_ExtraVMParams, Map.empty)
                                            .map{case (key, value) => JavaProperty(key, value)}
                                            .toList
  }

  /**
   * Required: unlike the getOrElse fields below, a missing key makes the lookup throw and
   * construction fails.
   */
  val maxTextSize                     : Long = inputAdapter.as[Long](CF_MaxTestSize)
  val extraJars                       : String = inputAdapter.as[String](CF_ExtraJarsDir)

  /**
   * Falls back to the JVM's own temp directory when the key is absent.
   */
  var crawlerTempDir                  : String = inputAdapter.getOrElse(CF_CrawlerTmpDir, System.getProperty("java.io.tmpdir"))

  /**
   * Lazy, so it is read on first access, which happens in ConnectorFrameworkConfig.apply.
   */
  lazy val jvmArguments               : List[String] = inputAdapter.getOrElse[List[String]](CF_JvmArguments, List.empty)

  // filters URLs before the input adapter sends them to the backend for processing
  val filters: ConfiguredFilter.Filter =
    // getStringList has no default, so the urls_to_filter key must be present.
    ConfiguredFilter(inputAdapter.getStringList(CF_URLsToFilter).toList)

  // Writes shared global state, so the last config built decides XmlUtil's node debugging; without
  // debugging settings the flag is left as it was.
  if (globalConfig.hasDebugging) {
    XmlUtil.fullNodeDebugging = globalConfig.debugging.fullNodeDebugging
  }

  def connectorFrameworkConfig: ConnectorFrameworkConfig = ConnectorFrameworkConfig(this)

  /**
   * Both strings are checked before any XML parsing, and the exception message embeds the full
   * offending content.
   */
  def seedConfig = {
    if(!isConnectorConfig(connectorConfig)) {
      throw MalformedVxmlException(s"The connector VXML configuration provided in $connectorConfig was not in the expected format.")
    }
    if(!isConnectorSeed(crawlSeed)) {
      throw MalformedVxmlException(s"The connector seed VXML configuration provided in $crawlSeed was not in the expected format.")
    }

    SeedConfig(connectorConfig, crawlSeed)
  }

  case class MalformedVxmlException(message: String) extends IllegalArgumentException(message)

  /**
   * Only a substring test: any text containing "crawl-extender protocol" passes, well-formed or
   * not.
   */
  def isConnectorConfig(config: String): Boolean =
    config.contains(ConnectorSeedXmlConstants.VxmlMark)
  def isConnectorSeed(config: String): Boolean =
    config.contains(ConnectorSeedXmlConstants.SeedVxmlMark)

  case object SocketConfig {
    /**
     * Fixed 20-second wait, not read from the config file.
     */
    val WAIT_TIME: Duration               = 20.seconds
  }

  def bootstrapLoggingValue(enabled: Boolean = false): String = if (enabled) ",trace" else ",off"

}

object ConnectorSeedXmlConstants {
  final val SeedVxmlMark  = "crawl-url"
  final val VxmlMark      = "crawl-extender protocol"
}

/**
 * Holds the seed already parsed; the companion's String overload is the entry point from raw text.
 */
case class SeedConfig(connectorCrawlExtender: String, seedNode: Node)
case object SeedConfig {
  /**
   * Malformed XML makes the parser throw, and that error reaches the caller of seedConfig.
   */
  def apply(connectorCrawlExtender: String, seedNode: String): SeedConfig = {
    // external entities are not resolved while parsing the seed
    val factory = SAXParserFactory.newInstance()
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    SeedConfig(connectorCrawlExtender, XML.withSAXParser(factory.newSAXParser()).loadString(seedNode))
  }
}

class ConnectorFrameworkConfig(
  val frameworkProperties: List[JavaProperty] = List.empty[JavaProperty],
  val extraJarsDir: String                    = "",
  val jvmArgs: List[String]                   = List.empty,
  val crawlerTempDir: String                  = ""
) {

  /**
   * A def, so each call builds a new ConnectorFrameworkPaths.
   */
  def paths = new ConnectorFrameworkPaths()

  /**
   * Lazy, so one 16-character alphanumeric token per instance, made on first access from a Random
   * backed by SecureRandom.
   */
  lazy val TOKEN: String = new scala.util.Random(new java.security.SecureRandom()).alphanumeric.take(16).mkString
}

object ConnectorFrameworkConfig {
  /**
   * The default argument builds fresh paths for each call.
   */
  def buildPathProperties(paths: ConnectorFrameworkPaths = new ConnectorFrameworkPaths): List[JavaProperty] =
    List (
      JavaProperty("java.library.path", paths.LD_LIBRARY_PATH),
      JavaProperty("jpf.plugin.home"  , paths.PLUGINS)
    )

  /**
   * The temp directory is passed under two property names so that both the JVM and the plugin
   * bridge use the same location.
   */
  def buildConfigReliantProperties(config: ConnectorFrameworkAdapterConfig): List[JavaProperty] =
    List (
      JavaProperty("viv.crawl-data.max_text_size"                 , config.maxTextSize.toString),
      JavaProperty("viv.bootstrap.logging"                        , config.bootstrap_logging),
      JavaProperty("viv.id_crypt_path"                            , config.id_vcrypt_file),
      JavaProperty("java.io.tmpdir"                               , config.crawlerTempDir),
      JavaProperty("com.vivisimo.libmisc.pluginbridge.tmpdir"     , config.crawlerTempDir)
    )

  def apply(config: ConnectorFrameworkAdapterConfig): ConnectorFrameworkConfig = {
    // Properties are concatenated as extra VM params, then path properties, then config-derived
    // ones; duplicate keys are kept, not merged.
    new ConnectorFrameworkConfig(
      frameworkProperties = config.extraVmParams ++ buildPathProperties() ++ buildConfigReliantProperties(config),
      extraJarsDir        = config.extraJars,
      jvmArgs             = config.jvmArguments,
      crawlerTempDir      = config.crawlerTempDir
    )
  }
}

object InputAdapterConfigs {
  /**
   * Each key below joins this prefix with a dot, e.g. "connector_framework.crawl_config_file".
   */
  val ConnectorFramework     = "connector_framework"

  // Directly from the configuration file
  val CF_CrawlConfigFile     = List(ConnectorFramework, "crawl_config_file").mkString(".")
  val CF_CrawlSeedFile       = List(ConnectorFramework, "crawl_seed_file").mkString(".")
  val CF_IdVcryptFile        = List(ConnectorFramework, "id_vcrypt_file").mkString(".")
  val CF_BootstrapLogging    = List(ConnectorFramework, "bootstrap_logging").mkString(".")
  val CF_ExtraJarsDir        = List(ConnectorFramework, "extra_jars_dir").mkString(".")
  val CF_CrawlerTmpDir       = List(ConnectorFramework, "crawler_temp_dir").mkString(".")
  val CF_URLsToFilter       = List(ConnectorFramework, "urls_to_filter").mkString(".")
  val CF_MaxTestSize         = List(ConnectorFramework, "max_text_size").mkString(".")
  val CF_ExtraVMParams       = List(ConnectorFramework, "extra_vm_params").mkString(".")
  val CF_JvmArguments        = List(ConnectorFramework, "jvm_arguments").mkString(".")
}
