/*
 * Loads a translation catalogue from classpath i18n .po files, trying the full locale then the
 * bare language, and falls back to an empty catalogue when none exists or parsing fails. The first
 * result is cached for all later calls.
 */
package com.ibm.watson.crawler.common

import java.io.InputStream
import java.util.Locale

import scaposer.{I18n, Parser}

/**
  * Processes 'Portable Object' files, which help localize messages.
  */
object PoLoader extends Logging {
  private val defaultLanguage = Locale.ENGLISH
  @volatile private var cache: Option[I18n] = None

  def blankI18n: I18n = I18n(Seq.empty)

  def load(implicit locale: Locale = defaultLanguage): I18n = {
    if (cache.isDefined) {
      cache.get
    } else {
      // only allow one thread to create the cache
      this.synchronized {
        // Re-checked under the lock so a thread that waited does not parse again; any later locale
        // gets this cached catalogue.
        if (cache.isDefined) cache.get else {
        // For en_US this tries i18n/en_US.po, then i18n/en.po.
        val maybePoFile = getStreamForFullLocale(locale).orElse(getStreamForLanguage(locale))
        val i18n = maybePoFile match {
          case Some(stream) => {
            try {
            Parser.parse(new java.io.InputStreamReader(stream)) match {
              case Right(translations) => I18n(translations)
              case Left(_) => blankI18n
            }
            } finally stream.close()
          }
          case None => blankI18n
        }
        cache = Some(i18n)
        i18n
        }
      }
    }
  }

  def getPoFileStream(code: String): Option[InputStream] = {
    Logger.debug(s"Trying to load messages for $code")
    Option(getClass.getClassLoader.getResourceAsStream("i18n/" + code + ".po"))
  }

  def getStreamForFullLocale(implicit locale: Locale): Option[InputStream] = {
    getPoFileStream(locale.toString)
  }

 def getStreamForLanguage(implicit locale: Locale): Option[InputStream] = {
   getPoFileStream(locale.getLanguage)
 }
}
