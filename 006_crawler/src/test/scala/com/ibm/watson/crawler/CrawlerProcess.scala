/*
 * Starts the crawler's entry point in a child JVM, using this JVM's own java binary and class
 * path, and returns its exit code with stdout and stderr merged; write puts files in place for
 * tests.
 */
package com.ibm.watson.crawler

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.util.concurrent.TimeUnit

import scala.io.Source

/**
 * Runs RunCrawl.main in its own JVM (it ends with System.exit and keeps crawl state in singletons).
 */
object CrawlerProcess {
  case class Result(exitCode: Int, output: String)

  def run(dir: File, args: String*): Result = {
    val java = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath
    val cmd = Seq(java, "-cp", System.getProperty("java.class.path"), "com.ibm.watson.crawler.common.RunCrawl") ++ args
    val process = new ProcessBuilder(cmd: _*).directory(dir).redirectErrorStream(true).start()
    // Reading to the end before waiting keeps the child from blocking on a full output pipe; the
    // 180-second limit then only covers the exit after output closes.
    val output = Source.fromInputStream(process.getInputStream, "UTF-8").mkString
    if (!process.waitFor(180, TimeUnit.SECONDS)) { process.destroyForcibly(); throw new AssertionError(s"timed out: $output") }
    Result(process.exitValue, output)
  }

  def write(path: Path, text: String): Path = {
    // Missing parent directories are created, and the path written is returned so callers can pass
    // it on, e.g. as -c.
    Files.createDirectories(path.getParent)
    Files.write(path, text.getBytes(UTF_8))
  }
}
