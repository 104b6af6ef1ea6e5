/*
 * Holds the Java binary, library, jar and plugin paths for the connector framework. Each omitted
 * argument reads its system property when the instance is built and falls back to the matching
 * DefaultPaths value.
 */
package com.ibm.watson.crawler.connectorframeworkinputadapter.configs

import com.ibm.watson.crawler.connectorframeworkinputadapter.configs.ConnectorFrameworkDefaultPaths._

case class ConnectorFrameworkPaths (
 JAVA: String =
 System.getProperty(Properties.JavaBinProperty, DefaultPaths.JavaBinDefault),
 LD_LIBRARY_PATH: String =
 System.getProperty(Properties.LibPathProperty, DefaultPaths.LibPathDefault),
 JAVA_JARS_PATH: String =
 System.getProperty(Properties.FrameworkJarsDirProperty, DefaultPaths.FrameworkJarsDirDefault),
 PLUGINS: String =
 System.getProperty(Properties.PluginsDirProperty, DefaultPaths.PluginsDirDefault)
)
