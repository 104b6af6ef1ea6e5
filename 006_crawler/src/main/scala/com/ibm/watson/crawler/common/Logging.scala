package com.ibm.watson.crawler.common

import scala.xml.PrettyPrinter

import org.log4s._

/**
  * Mixin providing convenient logging-related variables and methods
  */
trait Logging extends Translate {
  val Logger = getLogger(classOf[Logging])
  val printer = new PrettyPrinter(80, 5)
  //Log part of a Node and pass it on
  def logWorkProgress[T](location:String)(work:T) : T = {
    // Only the first 200 characters are logged; returning work unchanged lets this sit inside a
    // chain.
    Logger.debug(s"\nAt ${location}, node is: ${work.toString.take(200)}...")
    work
  }
  }
