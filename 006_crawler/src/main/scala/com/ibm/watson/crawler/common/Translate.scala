/*
 * Gives mixing classes gettext-style lookups against the catalog for the default locale, plus a t
 * string interpolator and a MessageFormat helper that fill in arguments after translation.
 */
package com.ibm.watson.crawler.common

import scala.language.postfixOps

import scaposer.I18n

import java.text.MessageFormat
import java.util.Locale;

trait Translate {
  /**
   * Calls PoLoader.load with the default locale on every lookup, so each call below goes through
   * it again.
   */
  private def translations: I18n = PoLoader.load(Locale.getDefault)
  def t(singular: String): String = translations.t(singular)
  def tn(singular: String, plural: String, n: Long): String = translations.tn(singular, plural, n)
  def tc(context: String, singular: String): String = translations.tc(context, singular)
  def tcn(context: String, singular: String, plural: String, n: Long): String =
    translations.tcn(context, singular, plural, n)
  /**
   * t"text ${a} more" translates "text {0} more", then puts the arguments in for {0}, {1}, ...
   */
  implicit class TranslatedInterpolation(sc: StringContext) {
    def t(args: Any*): String = {
      // Builds the catalog key from the literal parts: t"Hi ${a}, ${b}!" has parts "Hi ", ", " and
      // "!", giving the key "Hi {0}, {1}!".
      val key = sc.parts.head + sc.parts.tail.zipWithIndex.map { case (part, i) => s"{$i}$part" }.mkString
      // Replaces each {i} in the translated text with the i-th argument as a string, so a
      // translation may reorder the placeholders.
      args.zipWithIndex.foldLeft(Translate.this.t(key)) { case (text, (arg, i)) => text.replace(s"{$i}", String.valueOf(arg)) }
    }
  }
  /**
   * Turns every argument into a string first, so MessageFormat inserts the text and does not
   * format numbers or dates itself.
   */
  def mf(pattern: String, args : Any*): String = MessageFormat.format(pattern, (args map { x => String.valueOf(x.asInstanceOf[AnyRef]) } toArray) : _*)
}
