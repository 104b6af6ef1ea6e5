/*
 * Starts the connector framework as a child JVM: it builds a command from the configured Java
 * path, JVM arguments, a classpath from two jar directories, framework properties, the main class,
 * a port and the token. It sets the library path and returns the started process.
 */
package com.ibm.watson.crawler.connectorframeworkinputadapter

import java.io.File

import com.ibm.watson.crawler.common.Logging
import com.ibm.watson.crawler.connectorframeworkinputadapter.configs.ConnectorFrameworkConfig

import scala.collection.JavaConversions._

object FrameworkLauncher {
  val CLASSPATH_LITERAL = "-classpath"
  val CLASSPATH_SEPARATOR = File.pathSeparator
  val MAIN_CLASS = "com.vivisimo.connector.ConnectorRunner"
}

class FrameworkLauncher(config: ConnectorFrameworkConfig) extends Logging {

  def launchFramework(port: Int): Process = {
    val command = buildCommandWithPort(port)
    // the token is masked so that it never reaches the log
    Logger.debug("Framework command line: " + command.map(arg => if (arg == config.TOKEN) "****" else arg).mkString(" "))
    val pb = new ProcessBuilder(command)
    pb.environment().put("LD_LIBRARY_PATH", config.paths.LD_LIBRARY_PATH)
    // The child shares this process's standard streams, and the call returns without waiting for
    // it to exit.
    pb.inheritIO().start()
  }

  def buildCommandWithPort(port: Int): List[String] =
    // For port 9000 the order is java, jvmArgs, -classpath, jars, properties, main class, "9000",
    // token.
    buildJavaCommand ::: buildClassPath ::: config.frameworkProperties ::: FrameworkLauncher.MAIN_CLASS :: port.toString :: config.TOKEN :: Nil

  private def buildJavaCommand: List[String] = {
    val javaCmd = config.paths.JAVA
    javaCmd :: config.jvmArgs
  }

  private def buildClassPath: List[String] = {
    // The extra jars directory comes first, so its jars precede the main directory's on the
    // classpath.
    val extraJarsPath = config.paths.JAVA_JARS_PATH + File.separator + config.extraJarsDir
    val classpathValue = getJarsForClasspath(extraJarsPath, config.paths.JAVA_JARS_PATH)
    FrameworkLauncher.CLASSPATH_LITERAL :: classpathValue :: Nil
  }

  private def getJarsForClasspath(jarDirs: String*): String = {
    // getFileTree is called without recurse, so only jars directly inside each directory are
    // listed; a missing directory contributes nothing.
    jarDirs.flatMap(jarDir => getFileTree(new File(jarDir)).view.filter(_.getName.endsWith(".jar")).map(_.getAbsolutePath)).mkString(FrameworkLauncher.CLASSPATH_SEPARATOR)
  }

  // the file itself followed by its directory entries, descending only when recurse is set
  private def getFileTree(f: File, recurse: Boolean = false): Stream[File] =
    f #:: (if (f.isDirectory) {
      val files = f.listFiles.toStream
      if (recurse) files.flatMap(getFileTree(_, recurse)) else files
    } else Stream.empty)
}
