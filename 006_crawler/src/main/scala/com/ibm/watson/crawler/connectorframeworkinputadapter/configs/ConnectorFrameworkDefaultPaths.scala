/*
 * Works out default filesystem locations for the connector framework: the Java binary comes from
 * java.home, and the framework directory is searched for near the running jar and then under the
 * working directory. DefaultPaths derives each directory from the one before it and passes each
 * through fix. Resolution runs when DefaultPaths is first accessed and throws if no candidate
 * directory exists.
 */
package com.ibm.watson.crawler.connectorframeworkinputadapter.configs

import java.io.{File, FileNotFoundException}
import java.nio.file.{Path, Paths}

import com.ibm.watson.crawler.common.{Logging, Translate}
import scala.util.Try

object ConnectorFrameworkDefaultPaths {

  // Turns a path written with '/' into one using the platform's separator
  val fix = { pathWithUnixSlashes: String => agnosticize(pathWithUnixSlashes) }
  /**
   * split drops trailing empty pieces, so a trailing slash is lost, while a leading one survives
   * as an empty first piece: "/opt/cf/lib/" becomes "/opt/cf/lib".
   */
  private def agnosticize(pathWithUnixSlashes: String) =
    pathWithUnixSlashes.split("/").mkString(File.separator)

  object Properties {
    val JavaBinProperty = "cfa.java_bin"
    val LibPathProperty = "cfa.lib_dir"
    val FrameworkJarsDirProperty = "cfa.framework_jars_dir"
    val PluginsDirProperty = "cfa.plugins_dir"
  }

  object DefaultPaths {
    val JavaHomeInUse = System.getProperty("java.home")

    val JavaBinDefault =
      fix(
        s"${JavaHomeInUse}/bin/java"
      )
    /**
     * Evaluated once, when DefaultPaths initializes, so a resolution failure surfaces there.
     */
    val ConnectorFrameworkDefault = ConnectorFrameworkDirectoryResolver.resolve
    val LibPathDefault = fix(s"${ConnectorFrameworkDefault}/lib/")
    val FrameworkJarsDirDefault = fix(s"${LibPathDefault}/java/")
    val PluginsDirDefault = fix(s"${FrameworkJarsDirDefault}/plugins")
  }

  object ConnectorFrameworkDirectoryResolver extends Logging {
    def resolve: String = {
      val frameworkDir = locationOfFrameworkDirectoryRelativeTo(directoryOfPortableCrawlerJar)
      if (frameworkDir.isFailure) {
        Logger.error(frameworkDir.failed.get)(t("Unable to find Connector Framework."))
        throw new IllegalStateException()
      }
      try {
        // head throws on an empty match; the catch logs the searched directory and rethrows.
        fix(
          frameworkDir.get.toFile.listFiles.filter(_.getAbsolutePath contains "crawler-connector-framework").
            head.getPath
        )
      } catch {
        case exception: Throwable => {
          Logger.error(mf(t("Connector Framework not actually present at {0}"), frameworkDir.get))
          throw exception
        }
      }
    }

    def directoryOfPortableCrawlerJar: Path = {
      Paths.get(getClass.getProtectionDomain.getCodeSource.getLocation.toURI)
    }

    def locationOfFrameworkDirectoryRelativeTo(portableCrawlerJar: Path): Try[Path] = {
      // Two getParent calls treat the jar's grandparent as the installation root:
      // /opt/app/lib/crawler.jar gives /opt/app.
      val installationDirectory = portableCrawlerJar.getParent.getParent
      val locationsToLook = List(
        "connectorFramework",
        "build/connectorFramework"
      ).map(installationDirectory.resolve(_)) ::: List(
        Paths.get("build/connectorFramework")
      )
      // Candidates are checked in list order, and the last one is resolved against the working
      // directory.
      val location = locationsToLook.collectFirst {
        case path: Path if path.toFile.exists =>
          path
      }
      Try(location.getOrElse(throw new ConnectorFrameworkNotFoundException(locationsToLook)))
    }
  }

  class ConnectorFrameworkNotFoundException(locationsLooked: List[Path]) extends FileNotFoundException with Translate {
    override def getMessage(): String =
      mf(t("Connector Framework was not found in: {0}"), locationsLooked.mkString(", "))
  }
}
