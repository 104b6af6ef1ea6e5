package com.ibm.watson.crawler.common

import java.util.regex.PatternSyntaxException

import scala.util.matching.Regex

/** Provides a facility for assessing whether URLs should be ignored based on a blacklist of
  *  regular expressions.
  *
  *  The ConfiguredFilter object contains the function that does the actual filtering.
  */
object ConfiguredFilter extends Logging {
 
  type Filter = String => Boolean

  private def toRegex(r:String) = try {
    val rr = new scala.util.matching.Regex(r)
    Option(rr)
  } catch {
    case pse: PatternSyntaxException => {
      Logger.warn(mf(t("Malformed regex: {0}"), pse))
      None
    }
  }

  //Turns a list of strings into a list of Regexs, logging malformed regexes
  //@throws[IllegalArgumentException] if the provided config is somehow invalid
  private def patterns(regexStrs:Seq[String]) : Seq[Regex] = { 
    val rs = regexStrs.flatMap(toRegex)
    // flatMap drops every pattern that failed to compile, so a size mismatch means at least one
    // was malformed; the whole configuration is then rejected instead of running with fewer
    // patterns.
    if (rs.size == regexStrs.size) {
      rs
    } else {
      throw new IllegalArgumentException(t("Invalid filter configuration"))
    }
  }

  /**
    * @param pat a list of strings representing regexes
    * @return a filter function for filtering blacklisted URLs
    */
  def apply(pat:List[String]) : Filter = {
    // An empty list compiles to no regexes, and the returned filter then accepts every URL.
    val regexes = patterns(pat)
    Logger.info(mf(t("URLs matching these patterns will be not be processed: {0}"), pat.mkString("\n")))
    (s:String) => {
      // Examine the regexes in sequence, flatmapping them to the first match found in s (if any).
      // If nothing was matched, then the flatmap will result in an empty list and we'll return true
      if (regexes.flatMap { _.findFirstIn(s) }.isEmpty) {
        // findFirstIn is unanchored, so a match anywhere in the URL rejects it.
        true
      } else {
        Logger.trace(s"Configured filters match $s")
        false
      }
    }
  }
}
