/*
 * Loads name and version strings from the "build" resource bundle on first access; a missing
 * bundle or key throws.
 */
package com.ibm.watson.crawler.configuration

object BuildInfo {
  val buildInfoProps = java.util.ResourceBundle.getBundle("build")
  val programName = buildInfoProps.getString("project.internalName")
  val version = buildInfoProps.getString("project.version")
  val externalName = buildInfoProps.getString("project.externalName")
}
