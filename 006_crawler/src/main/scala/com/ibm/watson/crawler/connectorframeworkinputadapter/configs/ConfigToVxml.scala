package com.ibm.watson.crawler.connectorframeworkinputadapter.configs

import java.io.File

import com.typesafe.config.{Config, ConfigException, ConfigFactory, ConfigParseOptions}
import com.ibm.watson.crawler.common.Logging

import scala.util.{Failure, Success, Try}

/**
 * Element names written into the VXML output.
 */
object VXmlTags {
  val CrawlExtenderOption = "crawl-extender-option"
  val CrawlExtender = "crawl-extender"
  val CrawlOptions = "crawl-options"
  val CrawlOption = "crawl-option"
  val CurlOption = "curl-option"
  val CurlOptions = "curl-options"
}

object ConfigNode {
  val ATTRIBUTE: String = "attribute"
  /**
   * HOCON keys for the option lists; they are matched exactly in matchConfigObject.
   */
  val CRAWL_OPTION: String = "crawl_options"
  val CURL_OPTION: String = "curl_options"
  val CRAWL_EXTENDER: String = "crawl_extender_options"
  val ALL_CRAWL_OPTIONS: String = "all_crawl_options"
  val ALL_CURL_OPTIONS: String = "all_curl_options"
}

/**
 * Lets getListOfOptions build any of the four item classes through one generic method; the
 * instances come from ImplicitObjects.
 */
trait Factory[T[_, _, _]] {
  def make[P1, P2, P3](p1: P1, p2: P2, p3: P3): T[P1, P2, P3]
}

object Factory {
  def apply[T[_, _, _]](implicit ev: Factory[T]): Factory[T] = ev
}

trait VXmlItem[P1,P2,P3] {
  def name: P1
  def value: P2
  def data: P3
}

case class Attribute[P1, P2, P3](val name: P1, val value: P2, val data: P3) extends VXmlItem[P1, P2, P3]
case class CrawlOption[P1, P2, P3](val name: P1, val value: P2, val data: P3) extends VXmlItem[P1, P2, P3]
case class CurlOption[P1, P2, P3](val name: P1, val value: P2, val data: P3) extends VXmlItem[P1, P2, P3]
case class CrawlExtenderOption[P1, P2, P3](val name: P1, val value: P2, val data: P3) extends VXmlItem[P1, P2, P3]

object ImplicitObjects {

  implicit object Attribute_Factory extends Factory[Attribute] {
    def make[P1, P2, P3](p1: P1, p2: P2, p3: P3): Attribute[P1, P2, P3] = Attribute(p1, p2, p3)
  }

  implicit object CrawlOption_Factory extends Factory[CrawlOption] {
    def make[P1, P2, P3](p1: P1, p2: P2, p3: P3): CrawlOption[P1, P2, P3] = CrawlOption(p1, p2, p3)
  }

  implicit object CurlOption_Factory extends Factory[CurlOption] {
    def make[P1, P2, P3](p1: P1, p2: P2, p3: P3): CurlOption[P1, P2, P3] = CurlOption(p1, p2, p3)
  }

  implicit object CrawlExtenderOption_Factory extends Factory[CrawlExtenderOption] {
    def make[P1, P2, P3](p1: P1, p2: P2, p3: P3): CrawlExtenderOption[P1, P2, P3] = CrawlExtenderOption(p1, p2, p3)
  }
}

import ImplicitObjects._

/**
  * HOCON converter to VXML format
  *
  * This class will take a HOCON file and convert it into a VXML format and return it.
  *
  * the ConfigObject hierarchy in Lightbend Config is composed of ConfigValue where each Node may have its own children of ConfigValue
  *
  * @param configInput -> Path of the config file to read.
  * @param configRoot -> This is the first member of a config file. The only valid entries will be "seed" or "crawl_extender".
  *
  *                   HOCON = Human-Optimized Config Object Notation
  */
case class ConfigToVxml(configInput: String, configRoot: String) extends Logging {

  /**
   * Printing or string-interpolating an instance builds the whole VXML, so it can throw the same
   * exceptions as generateVxml.
   */
  override def toString(): Vxml = generateVxml(configRoot)
  /**
   * Strict val, so the file is parsed and configRoot is resolved while the instance is
   * constructed; a missing file or root fails construction.
   */
  val mainObjectConfig: Config = loadMainConfigObject
  type Vxml = String

  /**
    * These are the top level items inside of a seed/crawl_extender.
    */
  object ConfigItem {
    import ConfigNode._

    case class allCrawlOrCurlOptions(tag: String) {
      var config: Option[Config] = None
      // all_crawl_options is required and all_curl_options is optional. Any other tag throws
      // MatchError.
      tag match {
        case VXmlTags.CrawlOptions => {
          val tryConfig = Try(getConfigObjects(mainObjectConfig, ALL_CRAWL_OPTIONS).get)
          tryConfig match {
            case Success(s) =>   config = Some(s)
            case Failure(f)  => throw new Exception(mf(t("The *{0}* section cannot be found. Make sure you have this section in your config file and the node name is spelled correctly."), ALL_CRAWL_OPTIONS))
          }
        }
        case VXmlTags.CurlOptions => config = getConfigObjects(mainObjectConfig, ALL_CURL_OPTIONS)
      }
      /**
       * config.get throws NoSuchElementException when the section was absent, so check
       * config.isEmpty first.
       */
      def crawlOption: List[CrawlOption[String, String, String]] = getListOfOptions[CrawlOption](config.get, CRAWL_OPTION)
      def curlOption: List[CurlOption[String, String, String]] = getListOfOptions[CurlOption](config.get, CURL_OPTION)
      def crawlExtenderOptions: List[CrawlExtenderOption[String, String, String]] = getListOfOptions[CrawlExtenderOption](config.get, CRAWL_EXTENDER)
    }

    /**
     * The attribute list is read directly under the configRoot object.
     */
    def attributes: List[Attribute[String, String, String]] = getListOfOptions[Attribute](mainObjectConfig, ATTRIBUTE)
  }

  /**
    * Tries to load a config and returns a config object with the configRoot as the start.
    *
    * @throws Exception - if the file cannot be loaded
    * @throws NoSuchElementException - if the config object configRoot cannot be found. This is the first object inside the config
    * @throws Exception - if unexpected error occurs
    *
    * @return configRoot config
    */

  def loadMainConfigObject: Config = {
    var config: Option[Config] = None
    val tryLoad = Try(loadConfigFile(configInput))
    tryLoad match {
      case Success(s) =>  config = Some(s)
      // The original exception type is lost; a missing or unparsable file surfaces as a plain
      // Exception.
      case Failure(f) =>  throw new Exception(mf(t("Unexpected Exception: {0}"), f)) //we failed to load, something went wrong
    }
    try {
      getConfigObjects(config.get, configRoot).get
    }
    catch {
      // Raised by .get when configRoot is not a top-level object in the file.
      case e: NoSuchElementException =>
        throw new NoSuchElementException(t("The file is not in the format we are expecting. It should start with SEED or CRAWL_EXTENDER."))
      case e: Throwable =>
        throw new Exception (mf(t("Unexpected Exception: {0}"), e))
    }
  }

  /**
    * Simple config loader. Can only load files.
    *
    * @param input -> Path of the config file to read.
    *
    * @return Config
    */

  def loadConfigFile(input: String): Config = {
    val inputFile = new File(input)
    // Without setAllowMissing(false) a missing file would parse as an empty config instead of
    // throwing.
    val configFactoryOptions = ConfigParseOptions.defaults().setAllowMissing(false)
    ConfigFactory.parseFileAnySyntax(inputFile, configFactoryOptions)
  }

  /**
    * Checks against ConfigNode objects for valid type.
    *
    * @throws MatchError -> if nothing matches. Meaning config is trying to enter into a HOCON config object that is not supported.
    *
    * ATTRIBUTE: -> attribute: Attribute
    * CRAWL_OPTION: -> crawl_options: CrawlOption
    * CURL_OPTION: -> curl_options: CurlOption
    * CRAWL_EXTENDER: -> crawl_extender_options: CrawlExtenderOption
    *
    * @return A vxml item, or None if the config object cannot be found
    */

  def matchConfigObject(config:Config, configObjectName: String): Option[VXmlItem[String,String,String]] = {
    val extractedOptionConfig = getConfigObjects(config, configObjectName)
    if(extractedOptionConfig.isEmpty) {
      return None
    }
    else{
      val name = getValueOfOption(extractedOptionConfig.get, "name")
      val value = getValueOfOption(extractedOptionConfig.get, "value")
      val data = getValueOfOption(extractedOptionConfig.get, "data")

      // Any name other than the four ConfigNode keys throws MatchError.
      configObjectName match {
        case ConfigNode.ATTRIBUTE       => Some(Attribute(name, value, data))
        case ConfigNode.CRAWL_OPTION    => Some(CrawlOption(name, value, data))
        case ConfigNode.CURL_OPTION     => Some(CurlOption(name, value, data))
        case ConfigNode.CRAWL_EXTENDER  => Some(CrawlExtenderOption(name, value, data))
      }
    }
  }

  /**
    * Helper function to extract the value of an item.
    *
    * Gets the value from the config or map and returns it. Missing items are returned as empty string.
    *
    * @return String of the the value of a specific option
    */

  def getValueOfOption(optionConfig: Config, value: String): String = {
    // A missing key becomes "". HOCON converts numbers and booleans to strings, but an object or
    // list here throws.
    if(optionConfig.hasPath(value)) {
      optionConfig.getString(value)
    }
    else "" // if getValueOfOption is empty then it was never set so we will just return an empty string
  }

  def getValueOfOption(optionsMap: java.util.HashMap[String,String], value: String): String = {
    // A missing key and an explicit null both become "".
    val option = optionsMap.asInstanceOf[java.util.HashMap[String, Any]].get(value)
    if(option == null) {
      "" // if getValueOfOption is null then it was never set so we will just return an empty string
    }
    else option.toString
  }

  /**
    * Helper function to extract a config object from a config. Returns a Config.
    *
    * @param loadConf the config that you want to extract a config object from
    * @param configObjectName the name of the config object node. Example Node: configObjectName { foo = 1 bar = 2 }
    *
    * @return a config from the config object name provided
    */

  def getConfigObjects(loadConf: Config, configObjectName: String): Option[Config] = {
    var configName: Option[Config] = None
    try {
      configName= Some(loadConf.getConfig(configObjectName))
    }
    catch {
      // Only a missing path is absorbed. A path that holds a non-object still throws
      // ConfigException.WrongType.
      case missing: ConfigException.Missing => None
    }
    configName
  }

  /**
    * Generic method that handles extracting a list of objects from a list of config objects based on the type of T used.
    * Returns a list of object type T.
    *
    * @param config - a config object
    * @param configObjectName - the name of the object list to extract
    * @return a list of T, where T is of type: Attribute(name, value, data), CrawlOption(name, value, data), etc
    */

  def getListOfOptions[T[X,Y,Z]: Factory](config:Config, configObjectName: String): List[T[String, String, String]] = {
    val emptyList = List.empty[T[String, String, String]]
    var listOfOptions: List[T[String, String, String]] = emptyList

    // This probe only turns a missing list into an empty result. A path that is not a list still
    // throws.
    try config.getList(configObjectName)
    catch {
      case missing: ConfigException.Missing => return emptyList
    }

    val optionsIterator = config.getList(configObjectName).iterator()

    while (optionsIterator.hasNext) {
      // Each list element must be an object, and its name, value and data are read as strings.
      val nextOption = optionsIterator.next().unwrapped().asInstanceOf[java.util.HashMap[String, String]]
      val nextOptionList = List(
        Factory[T].make(getValueOfOption(nextOption, "name"), getValueOfOption(nextOption, "value"), getValueOfOption(nextOption, "data"))
      )
      // Appending keeps the entries in the order they appear in the config.
      listOfOptions = listOfOptions ::: nextOptionList
    }
    listOfOptions
  }

  /**
    * Helper lists / objects to help out with the Vxml syntax.
    */

  object VxmlStartEndTags {
    val startPredecessor: Vxml = "<"
    val endPredecessor: Vxml = ">"
    val endPredecessorNoData: Vxml = "/>"
    val endPredecessorWithData: Vxml = ">"
    val startSuccessor: Vxml = "</"
    val endSuccessor: Vxml = ">"
  }

  /**
    * The main function that will generate the Vxml.
    *
    * @param root the first object node inside of a config
    *
    * @return Vxml object
    */

  def generateVxml(root: String):Vxml = {

    // start with a root and depending on that value we will create our vxml
    var startTag = ""
    var vxmlConfig = ""
    // Any root other than these two throws MatchError.
    root match {
      case "seed" =>
        startTag = "crawl-url"
        // A seed reads all_curl_options and a crawl_extender reads all_crawl_options.
        vxmlConfig = createVXmlCrawlOrCurlOptions(ConfigItem.allCrawlOrCurlOptions, VXmlTags.CurlOptions)
      case "crawl_extender" =>
        startTag = "crawl-extender"
        vxmlConfig = createVXmlCrawlOrCurlOptions(ConfigItem.allCrawlOrCurlOptions, VXmlTags.CrawlOptions)
    }
    // vxmlConfig is computed before the attributes are checked, so a missing all_crawl_options
    // error is raised before a missing attribute error.
    createVXmlAttributes(ConfigItem.attributes, startTag) + vxmlConfig + "</" + startTag + ">"
  }

  /**
    * Generates specific attributes for a tag. Ex: <crawl-url depth="3">. Generally used for root tags.
    *
    * @throws Exception if attributes is empty - meaning we can't find the *attribute* section and need to exit.
    *
    * @param attributes - the list of attribute objects. Each object has a name and a value.
    * @param vxmlTag - the root tag we are using.
    * @return Vxml object
    */

  def createVXmlAttributes(attributes: List[Attribute[String, String, String]],vxmlTag: String): Vxml = {
    val predecessor = "<" + vxmlTag
    val successor = ">"

    // An absent attribute list and an empty one are both treated as a missing section.
    if (attributes.isEmpty) throw new Exception(mf(t("The *{0}* section cannot be found. Make sure you have this section in your config file and the node name is spelled correctly."), ConfigNode.ATTRIBUTE ))

    val attributesBodyList = for(x <- attributes) yield x.name + "=" + "\"" + escapeXmlAttr(x.value) + "\""
    // Each item gets a leading space. For example, depth=3 with tag crawl-url gives <crawl-url
    // depth="3"> followed by a newline.
    val body = attributesBodyList.foldLeft("")((b,a) => b + " " + a) // gets our list of options and turns into a string
    predecessor + body + successor + "\n"
  }

  /**
    * Generates Vxml options depending on the data
    *
    * @param options - the option item. It has a name, a value and data.
    * @param vxmlTag - the tag used for the option element
    * @return Vxml object
    */

  def createVXmlOptions(options: VXmlItem[String,String,String], vxmlTag: String): Vxml = {

    // An item with no name produces no output at all, even if it has a value or data.
    if(options.name.isEmpty) return "" // name is required so if it's empty just ditch everything and return an empty string
    var vxmlConversion = VxmlStartEndTags.startPredecessor + vxmlTag + " name=\"" + escapeXmlAttr(options.name) + "\""
    // Examples for name a and tag crawl-option: no value and no data gives <crawl-option
    // name="a"/>; data x gives <crawl-option name="a"><![CDATA[x]]></crawl-option>.
    if(options.value.isEmpty) {
      if(options.data.isEmpty) vxmlConversion += VxmlStartEndTags.endPredecessorNoData // no value and no data so just end it
      else vxmlConversion += VxmlStartEndTags.endPredecessorWithData + "<![CDATA[" + options.data + "]]>" + VxmlStartEndTags.startSuccessor + vxmlTag + ">"// start end and data and close it up
    }
    else {
      // Value v adds value="v" before the tag closes; with data, the CDATA body and closing tag
      // follow.
      if(options.data.isEmpty) vxmlConversion += " value=\"" + escapeXmlAttr(options.value) + "\"" + VxmlStartEndTags.endPredecessorNoData // name, value no data
      else {vxmlConversion += " value=\"" + escapeXmlAttr(options.value) + "\"" + VxmlStartEndTags.endPredecessorWithData + "<![CDATA[" + options.data + "]]>" + VxmlStartEndTags.startSuccessor + vxmlTag + ">"}// name, value and data
    }
    vxmlConversion + "\n"
  }

  private def escapeXmlAttr(s: String): String =
    s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")

  /**
    * Calls createInnerOption depending on what we pass to it. Then puts it together and returns it.
    *
    * @param allCrawlOption - an object that holds the list of options types (CrawlOption, CrawlExtenderOption, CurlOption)
    * @param vxmlTag - the root tag we are using
    * @return Vxml object
    */

  def createVXmlCrawlOrCurlOptions(allCrawlOption: ConfigItem.allCrawlOrCurlOptions.type, vxmlTag: String): Vxml = {
    // Each apply builds a fresh instance and repeats the section lookup. For CrawlOptions a
    // missing section already throws in the constructor, so this early return only applies to
    // CurlOptions.
    if(allCrawlOption.apply(vxmlTag).config.isEmpty) return "" // if it is empty then it was never set so we will just return an empty string
    val innerCrawlVxml = createInnerOption(allCrawlOption.apply(vxmlTag).crawlOption, VXmlTags.CrawlOption)
    val innerCrawlExtender = createInnerOption(allCrawlOption.apply(vxmlTag).crawlExtenderOptions, VXmlTags.CrawlExtenderOption)
    val innerCurlVxml = createInnerOption(allCrawlOption.apply(vxmlTag).curlOption, VXmlTags.CurlOption)

    // Output order is crawl-option, then curl-option, then crawl-extender-option, whatever order
    // the list was built in.
    startTagNoAttributes(vxmlTag)+innerCrawlVxml+innerCurlVxml + innerCrawlExtender+endTagNoAttributes(vxmlTag) + "\n"
  }

  def startTagNoAttributes(vxmlTag: Vxml):Vxml = VxmlStartEndTags.startPredecessor + vxmlTag + VxmlStartEndTags.endPredecessor

  def endTagNoAttributes(vxmlTag: Vxml):Vxml = VxmlStartEndTags.startSuccessor + vxmlTag + VxmlStartEndTags.endSuccessor

  // converts every option to its vxml element and joins them together
  def createInnerOption(optionType: List[VXmlItem[String,String,String]], vxmlTag: String):Vxml = {
    val vxmlListOfOptions = for(x <- optionType) yield createVXmlOptions(x, vxmlTag)
    vxmlListOfOptions.foldLeft("")((b,a) => b + a)
  }
}
