package com.ibm.watson.crawler.common.exceptions

import com.ibm.watson.crawler.configuration.GlobalConfig

/**
  * Error in config file
  * An invalid constructor for an output adapter over some object.
  *
  * @param selection the path to the object that cannot be constructed
  * @param cause     the cause of the failure
  */
class MalformedOutputAdapter(selection: String,
                             cause: Throwable)
  extends IllegalArgumentException(
    s"The output adapter $selection does not have a constructor that takes a ${GlobalConfig.getClass.toString}",
    cause)

/**
  * The class given for creating an output adapter is incorrect
  *
  * @param clazz the class for the output adapter
  * @param cause the cause of the failure
  */
class MalformedClassForOutputAdapter(clazz: String, cause: Throwable)
  extends IllegalArgumentException(
    s"The output adapter class $clazz cannot be instantiated",
    cause)

/**
  * We seem to be missing an output adapter in the config
  *
  * @param section name of output adapter
  */
class MissingOutputAdapterSection(section: String)
  extends IllegalArgumentException(
    s"The configuration file has a missing $section section")
