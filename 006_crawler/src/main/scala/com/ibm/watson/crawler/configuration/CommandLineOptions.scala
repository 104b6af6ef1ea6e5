package com.ibm.watson.crawler.configuration

import com.ibm.watson.crawler.common.{ Logging, Translate }

import scopt.Read

import BuildInfo.{ programName, version ⇒ programVersion }

/**
 * The program mode of execution.
 */
object ProgramModes extends Enumeration {
  type Mode = Value

  /**
   * Value names are matched exactly by withName when a Mode is read from text, so renaming a value
   * changes which strings are accepted.
   */
  val Crawl, TestItCrawl, Usage, Resume, Restart, Refresh = Value
}

import ProgramModes._

/**
 * A class representing the command line options provided for the execution of the program.
 *
 * @mode Execution mode
 * @checkForPii Whether the crawler searches for PIIs or not
 * @testItLimit Number of URLs which a TestIt crawl enqueues
 * @mainConfig Path to main configuration file
 */
case class CommandLineOptions(mode: Mode = Usage,
                              checkForPii: Boolean = false,
                              testItLimit: Int = 5,
                              mainConfig: String = GlobalConfigDefault.defaultRootConfigFilename)

/**
 * An object that parses the command line parameters.
 */
object CommandLineParser extends Logging with Translate {
  val UnknownOptions = None

  /**
   * @see scopt.Read doc
   */
  private implicit val modesRead: Read[Mode] = Read.reads(ProgramModes withName _)

  /**
   * The main parser of the program, initialized during construction.
   *
   * Return an OptionParser.
   * An OptionParser is a scopt class that parses command line options.
   * Such parser is used by scopt to parse the command line arguments "args" given to main().
   */
  private val optionsParser = new scopt.OptionParser[CommandLineOptions](programName) {
    head(programName, programVersion)

    version("version") text (t("Displays program version"))

    help("help") text (t("Displays this usage text"))

    // Selecting the subcommand sets the mode. Its child options are accepted only after this
    // command word.
    cmd("crawl") action { (arg, c) ⇒ c.copy(mode = Crawl) } text (t("Runs a crawl with the current configuration")) children (

      opt[String]('c', "config") action { (value, c) ⇒
        c.copy(mainConfig = value)
      } text (t("Specifies the configuration file to use")) optional (),

      opt[Boolean]("pii-checking") action { (value, c) ⇒
        c.copy(checkForPii = value)
      } text (t("Toggles PII checking"))

    )

    cmd("testit") action { (arg, c) ⇒ c.copy(mode = TestItCrawl) } text (t("Runs a TestIt. Crawls only the seed URL and outputs the enqueued URLs.")) children (

      opt[String]('c', "config") action { (value, c) ⇒
        c.copy(mainConfig = value)
      } text (t("Specifies the configuration file to use")) optional (),

      opt[Int]('l', "limit") action { (value, c) ⇒
        c.copy(testItLimit = value)
      } text (t("Limits the number of URLs which TestIt enqueues")) optional (),

      opt[Boolean]("pii-checking") action { (value, c) ⇒
        c.copy(checkForPii = value)
      } text (t("Toggles PII checking"))

    )

    cmd("restart") action { (arg, c) ⇒ c.copy(mode = Restart) } text (t("Runs a Restart Crawl. Start a new crawl with the current configuration")) children (

      opt[String]('c', "config") action { (value, c) ⇒
        c.copy(mainConfig = value)
      } text (t("Specifies the configuration file to use")) optional (),

      opt[Boolean]("pii-checking") action { (value, c) ⇒
        c.copy(checkForPii = value)
      } text (t("Toggles PII checking"))

    )

    cmd("resume") action { (arg, c) ⇒ c.copy(mode = Resume) } text (t("Resume the crawl from where it stopped.")) children (

      opt[String]('c', "config") action { (value, c) ⇒
        c.copy(mainConfig = value)
      } text (t("Specifies the configuration file to use")) optional (),

      opt[Boolean]("pii-checking") action { (value, c) ⇒
        c.copy(checkForPii = value)
      } text (t("Toggles PII checking"))

    )

    cmd("refresh") action { (arg, c) ⇒ c.copy(mode = Refresh) } text (t("Refresh a previous crawl.")) children (

      opt[String]('c', "config") action { (value, c) ⇒
        c.copy(mainConfig = value)
      } text (t("Specifies the configuration file to use")) optional (),

      opt[Boolean]("pii-checking") action { (value, c) ⇒
        c.copy(checkForPii = value)
      } text (t("Toggles PII checking"))

    )
  }

  /**
   * The options parsing function.
   *
   * @param args Arguments to parse
   * @return A structure containing the parsing results, or None if the parsing failed
   */
  def parse(args: Seq[String]): Option[CommandLineOptions] = {
    // The guard avoids building the interpolated argument string when debug logging is off.
    if (Logger.isDebugEnabled) {
      Logger.debug(s"Parsing args: $args")
    }

    // Parsing starts from the defaults, so with no subcommand the mode stays Usage. Each option
    // copies over the previous value, so a repeated option keeps the last one. Returns None when
    // scopt rejects the arguments.
    optionsParser.parse(args, CommandLineOptions())
  }

  def showUsage(): Unit = {
    // Prints the usage text through scopt's error output rather than standard output.
    optionsParser.showUsageAsError()
  }
}
