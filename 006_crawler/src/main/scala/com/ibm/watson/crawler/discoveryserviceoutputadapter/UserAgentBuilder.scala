package com.ibm.watson.crawler.discoveryserviceoutputadapter

import com.ibm.watson.crawler.configuration.BuildInfo

/**
 * Helper class to build a standardized user agent string
 *
 * @param programName    The program name
 * @param programVersion The program version
 * @param properties     Optional extra properties to append to the User Agent
 */
case class UserAgent(programName: String, programVersion: String, properties: Map[String, String] = Map.empty) {

  override def toString(): String = {
    // With no properties the parenthesised part is left out. Example: "crawler", "1.0", {os.name
    // -> Linux} gives "crawler/1.0 (os.name=Linux)".
    val propertiesPart = if (properties.isEmpty) "" else {
      val kvPairs = properties
        .map { case (k, v) => s"$k=$v" }
        .mkString("; ")
      s" ($kvPairs)"
    }
    s"$programName/$programVersion$propertiesPart"
  }

}

object DiscoveryServiceUserAgent {

  def apply(sendJvm: Boolean, sendOs: Boolean): UserAgent = {
    val jvmProperties = if (sendJvm) List("java.vendor", "java.version") else List.empty
    val osProperties = if (sendOs) List("os.arch", "os.name", "os.version") else List.empty
    val properties: List[String] = jvmProperties ++ osProperties
    // An unset system property gives null, which the string shows as "null".
    val stats = properties.map { prop =>
      (prop, System.getProperty(prop))
    }.toMap
    UserAgent(programName = BuildInfo.programName, programVersion = BuildInfo.version, properties = stats)
  }

}
