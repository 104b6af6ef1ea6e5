package com.ibm.watson.crawler.common.exceptions

import com.ibm.watson.crawler.configuration.GlobalConfig

/**
 * Being a case class, two instances with the same message compare equal and share a hash code, and
 * pattern matching can extract message.
 */
case class MissingConfigFileException(message: String)
  extends RuntimeException

/**
  * Error in config file
  * We seem to be missing a configuration section for an output adapter
  *
  * @param section the parameter that was missing
  * @param cause   error that caused the failure
  */
class MalformedConfigurationSection(section: String,
                                    cause: Throwable)
  extends IllegalArgumentException(
    s"The output adapter $section does not have a constructor that takes a ${GlobalConfig.getClass.toString}",
    cause)

/**
  * error in config file
  * we seem to be missing a section regarding output adapters
  *
  * @param section the parameter that was missing
  */
class MissingConfigurationSection(section: String)
  extends IllegalArgumentException(
    s"The configuration file has a missing $section section")

/**
  * Error in config file
  * We seem to be missing a configuration value for a configuration attribute
  *
  * @param configAttr the parameter that was missing
  */ class MissingConfigValue(configAttr: String)
  extends IllegalArgumentException(
    s" The value for the attribute $configAttr is missing.")

/**
  * General error in the configuration, described by the given message
  *
  * @param exMessage the message to be passed along
  */
class GeneralMalformedConfigException(exMessage: String)
  extends Exception(exMessage)
