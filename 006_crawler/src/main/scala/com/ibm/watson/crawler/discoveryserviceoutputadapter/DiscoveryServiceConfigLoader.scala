/*
 * Turns the Discovery Service output adapter section of the global crawler configuration into a
 * DiscoveryServiceConfig. load extracts that section and fails fatally if it is absent or empty,
 * reads a retry section next to it, and hands both to parseState, which fills every field. Lookups
 * travel in a small Xor type that holds either a ConfigError or a value. Required keys throw fatal
 * config exceptions when absent, while optional keys log a warning and fall back to
 * DiscoveryServiceConfigConstants defaults. An optional JSON configuration file is read from the
 * directory that holds the global config file.
 */
package com.ibm.watson.crawler.discoveryserviceoutputadapter

import org.apache.wink.json4j.JSONObject
import java.nio.file.Files
import com.ibm.watson.crawler.common.{Logging, Translate}
import net.ceedubs.ficus.Ficus._
import com.ibm.watson.crawler.configuration.GlobalConfig
import com.typesafe.config.Config

import scala.util.Try
import com.ibm.watson.crawler.common.exceptions.MissingConfigFileException
import com.ibm.watson.crawler.outputadapter.OutputAdapterFatalConfigException

/**
 * Error values carried in Xor.Left; message is translated text that is logged or embedded in
 * exception messages.
 */
sealed trait ConfigError {
  val message: String
}

trait DiscoveryCredentials {
  def username: String
  def password: String
}

trait DiscoveryRetryConfig {
  val maxAttempts: Int
  val delay: Int
  val exponentBase: Int
}

trait DiscoveryStatsConfig {
  val os: Boolean
  val jvm: Boolean
}

object DiscoveryConfigErrors extends Translate {
  /**
   * Each error defaults its message to translated text, so callers build them with no arguments,
   * as in MissingConfigError().
   */
  case class MissingConfigError(message: String = t("The configuration is missing for Discovery Service.")) extends ConfigError

  case class MissingCredentialsConfigError(message: String = t("The credentials configuration is missing or invalid for Discovery Service.")) extends ConfigError

  case class MissingRetryConfigError(message: String = t("The retry configuration is missing for Discovery Service.")) extends ConfigError

  case class FailureTryingToGetPathInConfigError(message: String = t("There was an error trying to find required path in the Discovery config.")) extends ConfigError

  case class InvalidConfigurationError(message: String = t("There was an error processing the provided configuration for Discovery.")) extends ConfigError

  /**
   * The exceptions below extend RuntimeException and mix in OutputAdapterFatalConfigException;
   * they are what load and its helpers throw.
   */
  case class InvalidConfigurationForKeyException(keyPath: String, error: ConfigError)
    extends RuntimeException(mf(t("Invalid configuration for key in the Discovery config {0}: {1}"), keyPath, error.message)) with OutputAdapterFatalConfigException

  case class MissingKeyValuePairException(keyPath: String)
    extends RuntimeException(mf(t("Missing required key/value pair for key in the Discovery config: {0}"), keyPath)) with OutputAdapterFatalConfigException

  case class DiscoveryConfigLoadException(error: ConfigError)
    extends RuntimeException(mf(t("There was a fatal error trying to load the Discovery config: {0}"), error.message)) with OutputAdapterFatalConfigException
}

trait DiscoveryServiceConfig {
  val httpTimeout: Int
  val baseUrl: String
  val environmentId: String
  val collectionId: String
  val version: String
  val configurationId: Option[String]
  val configuration: Option[JSONObject]
  val concurrentUploadConnectionLimit: Int
  val credentials: DiscoveryCredentials
  val retry: DiscoveryRetryConfig
  val sendStats: DiscoveryStatsConfig
  val checkForCompletion: Boolean
  val uriTrackingConfig: Config
}

/**
 * A minimal either type: flatMap returns a Left unchanged and applies f only to a Right's value,
 * and EE >: E lets f widen the error type.
 */
trait Xor[+E, +T] {
  def flatMap[EE >: E, D](f: T => Xor[EE, D]): Xor[EE, D] = this match {
    case error @ Xor.Left(_) => error
    case Xor.Right(value)    => f(value)
  }
}

object Xor {
  /**
   * Some(x) becomes Right(x) and None becomes Left(e).
   */
  def fromOption[E, T](opt: Option[T], e: E): Xor[E, T] = opt match {
    case Some(x) => Right(x)
    case None    => Left(e)
  }

  final case class Left[+E](e: E) extends Xor[E, Nothing]
  final case class Right[+T](t: T) extends Xor[Nothing, T]
}

case class DiscoveryServiceConfigLoader(globalConfig: GlobalConfig) extends Logging {
  import DiscoveryConfigErrors._

  /**
   * The name is resolved beside the global config file, so "disco.json" next to /conf/crawler.conf
   * reads /conf/disco.json; bytes are decoded with the platform default charset.
   */
  protected def readFileRelativeToGlobalConfig(name: String) : String = 
    new String(Files.readAllBytes((globalConfig.configLocation.resolveSibling(name))))

  /**
   * A Left passes through untouched; Try catches a failing lookup, and flatten turns Some(None)
   * into None, so both a failure and a missing credentials object become
   * MissingCredentialsConfigError.
   */
  private def serviceCredentialsConfig(xConfig: Xor[ConfigError, Config]): Xor[ConfigError, Config] =
    xConfig.flatMap { config =>
      Xor.fromOption(
        Try {
          config.getAs[Config](DiscoveryServiceConfigConstants.keys.credentials)
        }.toOption.flatten,
        MissingCredentialsConfigError()
      )
    }

  /**
   * A successful parse is wrapped in Some, so a Right here always holds a present JSONObject.
   */
  private def readProvidedConfigurationFile(
    fileName: String
  ): Xor[ConfigError, Option[JSONObject]] =
    // A file that cannot be read or parsed is passed on as an error.
    Xor.fromOption(
      Try(new JSONObject(readFileRelativeToGlobalConfig(fileName))).toOption.map(Option(_)),
      InvalidConfigurationError()
    )

  /**
   * The null default makes Option(...) yield None when the key is absent, so no file is read; a
   * file that fails to parse is only logged and yields None instead of stopping load.
   */
  private def getServiceConfigurationConfig(xConfig: Xor[ConfigError, Config]): Option[JSONObject] =
    Option(
      getConfigOrDefault(
        xConfig,
        DiscoveryServiceConfigConstants.keys.configuration,
        null
      )
    ).flatMap { fileName =>
      readProvidedConfigurationFile(fileName) match {
        case Xor.Left(error) =>
          Logger.warn(mf(t("Failed parsing Discovery configuration file: {0} {1}"), fileName, error.message))
          None
        case Xor.Right(value) => value
      }
    }

  /**
   * A Left passes through; when Ficus returns None the result is
   * Left(FailureTryingToGetPathInConfigError), and a Right may still carry None.
   */
  private def getConfig(xConfig: Xor[ConfigError, Config], path: String): Xor[ConfigError, Option[String]] =
    xConfig match {
      case error @ Xor.Left(_) => error
      case Xor.Right(config) =>
        Xor.fromOption(
          config.getAs[Option[String]](path),
          FailureTryingToGetPathInConfigError()
        )
    }

  /**
   * Any Left is logged and replaced by the default; Right(None) takes the default without a
   * warning.
   */
  private def getConfigOrDefault(xConfig: Xor[ConfigError, Config],
                                 path: String,
                                 default: String): String = {
    getConfig(xConfig, path) match {
      case Xor.Left(error: ConfigError) =>
        Logger.warn(mf(t("Could not find path {0} in the Discovery config. {1}"), path, error.message))
        default
      case Xor.Right(value) =>
        value.getOrElse(default)
    }
  }

  /**
   * The FailureTryingToGetPathInConfigError case must stay above the general ConfigError case,
   * otherwise a missing key would be reported as an invalid configuration; errors from
   * serviceCredentialsConfig fall into that general case.
   */
  private def getConfigOrThrowException(xConfig: Xor[ConfigError, Config], path: String): String = {
    getConfig(xConfig, path) match {
      case Xor.Left(_: FailureTryingToGetPathInConfigError) => throw MissingKeyValuePairException(path)
      case Xor.Left(err: ConfigError)                       => throw InvalidConfigurationForKeyException(path, err)
      case Xor.Right(None)                                  => throw MissingKeyValuePairException(path)
      case Xor.Right(Some(str))                             => str
    }
  }

  /**
   * The default is passed as text and parsed back, so "30" gives 30, while "abc" throws
   * NumberFormatException and the default is used.
   */
  private def getConfigOrDefaultInt(xConfig: Xor[ConfigError, Config], key: String, default: Int): Int =
    Try{Integer.parseInt(getConfigOrDefault(xConfig, key, default.toString))}.getOrElse(default)

  /**
   * toBoolean accepts only "true" or "false" in any case; a value such as "yes" throws and the
   * default is used.
   */
  private def getConfigOrDefaultBoolean(xConfig: Xor[ConfigError, Config], key: String, default: Boolean): Boolean =
    Try{getConfigOrDefault(xConfig, key, default.toString).toBoolean}.getOrElse(default)

  /**
   * A MissingConfigError input is rethrown as MissingConfigFileException; any other Left passes
   * on, and a lookup that returns None becomes Left(MissingConfigError).
   */
  private def getUrlToHashConfig(
    xConfig: Xor[ConfigError, Config],
    path: String
  ): Xor[ConfigError, Option[Config]] = xConfig match {
    case Xor.Left(error: MissingConfigError) => throw new MissingConfigFileException(error.toString)
    case error @ Xor.Left(_)                 => error
    case Xor.Right(config) =>
      Xor.fromOption(
        config.getAs[Option[Config]](path),
        MissingConfigError()
      )
  }

  /**
   * A Left is logged and replaced by the default Config, as is a Right(None).
   */
  private def getConfigOrDefaultConfig(xConfig: Xor[ConfigError, Config],
                                       path: String,
                                       default: Config): Config = {
    getUrlToHashConfig(xConfig, path) match {
      case Xor.Left(error: ConfigError) =>
        Logger.warn(mf(t("Could not find path {0} in config. {1}"), path, error.message))
        default
      case Xor.Right(value) =>
        value.getOrElse(default)
    }
  }

  /**
   * All vals of the anonymous object are evaluated at construction in declaration order, so the
   * first missing required key throws: a config without baseUrl fails before environmentId or
   * credentials are checked.
   */
  private def parseState(xConfig: Xor[ConfigError, Config],
                         serviceRetryConfig: Xor[MissingRetryConfigError, Config]): DiscoveryServiceConfig =
    new DiscoveryServiceConfig {
      val httpTimeout: Int = {
        import DiscoveryServiceConfigConstants.{keys, defaults}
        getConfigOrDefaultInt(xConfig, keys.httpTimeout, defaults.httpTimeout)
      }

      val baseUrl: String = getConfigOrThrowException(xConfig, DiscoveryServiceConfigConstants.keys.baseUrl)
      val environmentId: String = getConfigOrThrowException(xConfig, DiscoveryServiceConfigConstants.keys.environmentId)
      val collectionId: String = getConfigOrThrowException(xConfig, DiscoveryServiceConfigConstants.keys.collectionId)
      val version: String = getConfigOrThrowException(xConfig, DiscoveryServiceConfigConstants.keys.version)

      // Option(...) turns a null result into None and wraps any other value in Some.
      val configurationId: Option[String] =
        Option(getConfigOrDefault(xConfig, DiscoveryServiceConfigConstants.keys.configurationId, DiscoveryServiceConfigConstants.defaults.configurationId))

      val configuration: Option[JSONObject] = getServiceConfigurationConfig(xConfig)

      val uriTrackingConfig: Config = getConfigOrDefaultConfig(
        xConfig,
        DiscoveryServiceConfigConstants.keys.uri_tracking,
        DiscoveryServiceConfigConstants.defaults.uri_tracking
      )

      // Capped at 100 connections regardless of the configured value
      val concurrentUploadConnectionLimit: Int =
        // A configured 250 gives 100, and 8 stays 8.
        Math.min({
                     import DiscoveryServiceConfigConstants.{keys, defaults}
                     getConfigOrDefaultInt(xConfig, keys.concurrentUploadConnectionLimit, defaults.concurrentUploadConnectionLimit)
                 }, 100)

      // When the retry section is absent, serviceRetryConfig is a Left, so each field logs a
      // warning and takes its default.
      val retry: DiscoveryRetryConfig = new DiscoveryRetryConfig {
        val maxAttempts: Int = {
          import DiscoveryServiceConfigConstants.{keys, defaults}
          getConfigOrDefaultInt(serviceRetryConfig, keys.maxAttempts, defaults.maxAttempts)
        }
        val delay: Int = {
          import DiscoveryServiceConfigConstants.{keys, defaults}
          getConfigOrDefaultInt(serviceRetryConfig, keys.delay, defaults.delay)
        }
        val exponentBase: Int = {
          import DiscoveryServiceConfigConstants.{keys, defaults}
          getConfigOrDefaultInt(serviceRetryConfig, keys.exponentBase, defaults.exponentBase)
        }
      }

      val credentials: DiscoveryCredentials = new DiscoveryCredentials {
        // A missing or unreadable credentials object throws InvalidConfigurationForKeyException,
        // while a credentials object that lacks username throws MissingKeyValuePairException.
        val username: String = getConfigOrThrowException(serviceCredentialsConfig(xConfig), DiscoveryServiceConfigConstants.keys.username)
        val password: String = getConfigOrThrowException(serviceCredentialsConfig(xConfig), DiscoveryServiceConfigConstants.keys.password)
      }

      val sendStats: DiscoveryStatsConfig = new DiscoveryStatsConfig {
        val os: Boolean = {
          import DiscoveryServiceConfigConstants.{keys, defaults}
          // os and jvm are read from the discovery service section itself, not from a nested
          // object.
          getConfigOrDefaultBoolean(xConfig, keys.sendStats_os, defaults.sendStats_os)
        }

        val jvm: Boolean = {
          import DiscoveryServiceConfigConstants.{keys, defaults}
          getConfigOrDefaultBoolean(xConfig, keys.sendStats_jvm, defaults.sendStats_jvm)
        }
      }

      val checkForCompletion: Boolean = {
        import DiscoveryServiceConfigConstants.{keys, defaults}
        getConfigOrDefaultBoolean(xConfig, keys.checkForCompletion, defaults.checkForCompletion)
      }
    }

  /**
   * Try catches both a None outputAdapter (from .get) and a missing discovery service path; these
   * cases and an empty section all end as MissingConfigError.
   */
  def load: DiscoveryServiceConfig = {
    val outputAdapterConfig = globalConfig.outputAdapter
    val serviceConfig: Xor[ConfigError, Config] = Xor.fromOption(
      Try {
        outputAdapterConfig
          .get
          .getConfig(DiscoveryServiceConfigConstants.keys.discoveryService)
      }.toOption
        .flatMap { discoConfig =>
          if (discoConfig.isEmpty) {
            None
          } else {
            Some(discoConfig)
          }
        },
      MissingConfigError()
    )

    serviceConfig match {
      // Stops loading with a fatal exception that carries the error's message.
      case Xor.Left(error) => throw DiscoveryConfigLoadException(error)
      case Xor.Right(_) =>
        // The retry settings are read from the output adapter config, not the discovery service section
        val serviceRetryConfig = Xor.fromOption(
          outputAdapterConfig.flatMap(_.getAs[Config](DiscoveryServiceConfigConstants.keys.retry)),
          MissingRetryConfigError()
        )
        // serviceConfig is a Right at this point, so parseState's lookups run against the
        // discovery service section.
        parseState(serviceConfig, serviceRetryConfig)
    }
  }
}
