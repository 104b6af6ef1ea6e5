/*
 * Tests the command line in two ways. The parser is called directly to check option values. Usage,
 * bad options, PII checking and missing configuration run in a child JVM to check exit codes and
 * printed messages. Every child run starts in one temporary directory that holds only the files a
 * test writes there.
 */
package com.ibm.watson.crawler.common

import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

import com.ibm.watson.crawler.CrawlerProcess
import com.ibm.watson.crawler.configuration.{CommandLineParser, ProgramModes}

class RunCrawlCommandLineTest {
  private val dir = Files.createTempDirectory("crawler-cli").toFile

  @Test def helpPrintsUsageFromTheBuiltProgram(): Unit = {
    val result = CrawlerProcess.run(dir, "--help")
    assertEquals(0, result.exitCode)
    assertTrue(result.output, result.output.contains("Usage: crawler [crawl|testit|restart|resume|refresh] [options]"))
  }

  @Test def subCommandOptionsAreParsed(): Unit = {
    // Options follow the mode in short or long form, e.g. -l 3 gives testItLimit 3 and -c sets
    // mainConfig.
    val options = CommandLineParser.parse(Seq("testit", "-l", "3", "-c", "other.conf", "--pii-checking", "false")).get
    assertEquals(ProgramModes.TestItCrawl, options.mode)
    assertEquals(3, options.testItLimit)
    assertEquals("other.conf", options.mainConfig)
    // No arguments at all selects Usage, and a limit given with crawl rather than testit makes the
    // parse fail with None.
    assertEquals(ProgramModes.Usage, CommandLineParser.parse(Nil).get.mode)
    assertEquals(None, CommandLineParser.parse(Seq("crawl", "--limit", "2")))
  }

  @Test def exitCodesOfUsageBadOptionAndPiiChecking(): Unit = {
    val usage = CrawlerProcess.run(dir)
    assertEquals(ExitCodes.UsagePrinted.id, usage.exitCode)
    assertTrue(usage.output.contains("Usage: crawler"))

    val bad = CrawlerProcess.run(dir, "crawl", "--bogus")
    assertEquals(ExitCodes.BadOption.id, bad.exitCode)
    assertTrue(bad.output, bad.output.contains("A required command is missing."))

    // An empty file is enough: the expected code shows the PII option ends the run before any
    // missing configuration key is reported.
    val conf = CrawlerProcess.write(dir.toPath.resolve("empty.conf"), "")
    val pii = CrawlerProcess.run(dir, "crawl", "-c", conf.toString, "--pii-checking", "true")
    assertEquals(ExitCodes.UnimplementedFeature.id, pii.exitCode)
    assertTrue(pii.output, pii.output.contains("This release version cannot check for or remove PII."))
  }

  @Test def missingConfigFileOrKeyEndsWithItsMessage(): Unit = {
    // No -c: the crawler looks for its default configuration file, which is absent from the
    // working directory, and adds the hint to pass --config.
    val default = CrawlerProcess.run(dir, "crawl")
    assertEquals(ExitCodes.MissingConfig.id, default.exitCode)
    assertTrue(default.output, default.output.contains("An expected config file was not found."))
    assertTrue(default.output.contains("Pass --config to specify a configuration file."))

    // A named file that is missing gives the same code, but without the default-file hint.
    val named = CrawlerProcess.run(dir, "resume", "--config", "nowhere.conf")
    assertEquals(ExitCodes.MissingConfig.id, named.exitCode)
    assertFalse(named.output.contains("This is the default configuration file."))

    // resume without an output_adapter section: the loader's failure has no cause to rethrow.
    val conf = CrawlerProcess.write(dir.toPath.resolve("no-output.conf"), "storage_adapter { config = storage_in_memory }\n")
    val missingKey = CrawlerProcess.run(dir, "resume", "-c", conf.toString)
    assertEquals(missingKey.output, ExitCodes.MissingConfig.id, missingKey.exitCode)
    assertTrue(missingKey.output, missingKey.output.contains("missing key that is required: output_adapter"))
  }

  @Test def resumeWithoutAStorageSectionEndsWithTheMissingConfigCode(): Unit = {
    // output_adapter is present here, so the missing storage_adapter section is what ends the run.
    val conf = CrawlerProcess.write(dir.toPath.resolve("no-storage.conf"), "output_adapter { class = none }\n")
    val result = CrawlerProcess.run(dir, "resume", "-c", conf.toString)
    assertEquals(result.output, ExitCodes.MissingConfig.id, result.exitCode)
    assertTrue(result.output, result.output.contains("A required storage configuration is missing."))
  }
}
