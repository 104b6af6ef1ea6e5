// Stand-in for the scaposer library (gettext .po translations for Scala), which no repository serves.
// Parser reads .po text (msgctxt, msgid, msgid_plural, msgstr, msgstr[n], continued lines, comments);
// I18n looks strings up in the parsed entries and falls back to the untranslated text.
package scaposer

import java.io.{BufferedReader, Reader}

import scala.collection.mutable.ArrayBuffer

case class Translation(ctxo: Option[String], singular: String, strs: Seq[String])

case class ParseFailure(message: String, line: Int)

object Parser {
  private val Keyword = """(msgctxt|msgid_plural|msgid|msgstr(?:\[(\d+)\])?)\s+(".*")""".r
  private val Continued = """(".*")""".r

  private def unquote(q: String): String = {
    val s = q.substring(1, q.length - 1)
    val out = new StringBuilder
    var i = 0
    while (i < s.length) {
      if (s(i) == '\\' && i + 1 < s.length) {
        i += 1
        out.append(s(i) match { case 'n' => '\n' case 't' => '\t' case 'r' => '\r' case c => c })
      } else out.append(s(i))
      i += 1
    }
    out.toString
  }

  def parse(reader: Reader): Either[ParseFailure, Seq[Translation]] = {
    val lines = new BufferedReader(reader)
    val result = ArrayBuffer[Translation]()
    var ctx: Option[String] = None
    var id: Option[String] = None
    var strs = Map[Int, String]()
    var field: (String => Unit) = (_: String) => ()
    def flush(): Unit = {
      // The header entry (empty msgid) carries no translation.
      id.filter(_.nonEmpty).foreach { s =>
        result += Translation(ctx, s, (0 until (if (strs.isEmpty) 0 else strs.keys.max + 1)).map(strs.getOrElse(_, "")))
      }
      ctx = None; id = None; strs = Map()
    }
    var n = 0
    var line = lines.readLine()
    while (line != null) {
      n += 1
      line.trim match {
        case "" =>
        case comment if comment.startsWith("#") =>
        case Keyword(kw, index, quoted) =>
          val text = unquote(quoted)
          if ((kw == "msgctxt" || kw == "msgid") && strs.nonEmpty) flush()
          kw match {
            case "msgctxt" => ctx = Some(text); field = s => ctx = ctx.map(_ + s)
            case "msgid" => id = Some(text); field = s => id = id.map(_ + s)
            case "msgid_plural" => field = _ => ()
            case _ =>
              val i = Option(index).map(_.toInt).getOrElse(0)
              strs += i -> text
              field = s => strs += i -> (strs(i) + s)
          }
        case Continued(quoted) => field(unquote(quoted))
        case other => return Left(ParseFailure(s"Unexpected text: $other", n))
      }
      line = lines.readLine()
    }
    flush()
    Right(result.toList)
  }
}

case class I18n(translations: Seq[Translation]) {
  private val table: Map[(Option[String], String), Seq[String]] =
    translations.map(tr => (tr.ctxo, tr.singular) -> tr.strs).toMap

  private def lookup(ctx: Option[String], singular: String, index: Int): Option[String] =
    table.get((ctx, singular)).flatMap(_.lift(index)).filter(_.nonEmpty)

  def t(singular: String): String = tc(null, singular)

  def tc(context: String, singular: String): String = lookup(Option(context), singular, 0).getOrElse(singular)

  def tn(singular: String, plural: String, n: Long): String = tcn(null, singular, plural, n)

  def tcn(context: String, singular: String, plural: String, n: Long): String = {
    // This stub picks the form only by whether n is 1 (index 0 for n = 1, index 1 for any other n,
    // such as 0 or 5) and never reads a Plural-Forms header, which scaposer evaluates to choose
    // the index.
    val index = if (n == 1) 0 else 1
    lookup(Option(context), singular, index).getOrElse(if (n == 1) singular else plural)
  }
}
