/*
 * Each instance sets up a crawl in a fresh temporary directory at construction. It first writes
 * the text files: the three defaults, with `more` adding files or replacing defaults of the same
 * name. It then writes the extender, seed and main configuration files, so a test can start runs
 * at once. Runs go through CrawlerProcess with this configuration, and withLedger and lastState
 * read back the states a run recorded in the H2 database under dir.
 */
package com.ibm.watson.crawler

import java.nio.file.{Files, Path}

import com.ibm.watson.crawler.common.IndexableUriId
import com.ibm.watson.crawler.configuration.GlobalConfig
import com.ibm.watson.crawler.storageadapterinterface.{CrawlingState, StorageTypeFactory}

/**
 * A small tree under a temporary directory and a crawler.conf that crawls it with the connector
 * framework stand-in, keeping the H2 ledger and the output beside it.
 */
class CrawlFixture(outputAdapter: String = CrawlFixture.TestAdapter, more: Map[String, String] = Map.empty) {
  val dir: Path = Files.createTempDirectory("crawl")
  val tree: Path = dir.resolve("tree")
  val files: Map[String, String] = Map(
    "a.txt" -> "alpha text", "b.txt" -> "beta & more", "sub/c.txt" -> "gamma text") ++ more
  // Nested names such as sub/c.txt work because write creates missing parent directories.
  files.foreach { case (name, text) => CrawlerProcess.write(tree.resolve(name), text) }

  def uri(name: String): String = tree.resolve(name).toUri.toString
  def output: Path = dir.resolve("output")
  def outputFiles: List[String] =
    // Reads every file in the output directory as UTF-8 text, in the order Files.list gives; Nil
    // when no run has created the directory yet.
    if (Files.isDirectory(output)) Files.list(output).toArray.map(p => new String(Files.readAllBytes(p.asInstanceOf[Path]), "UTF-8")).toList else Nil

  CrawlerProcess.write(dir.resolve("crawl-extender.conf"),
    """crawl_extender { attribute = [{ name = "protocol", value = "file" }], all_crawl_options {} }""")
  CrawlerProcess.write(dir.resolve("seed.conf"),
    s"""seed { attribute = [{ name = "url", value = "${tree.toUri}" }] }""")
  /**
   * Output adapter retries use delay 0 and exponent base 1, so a failed send gets up to three
   * attempts with no waiting in between.
   */
  val conf: Path = CrawlerProcess.write(dir.resolve("crawler.conf"),
    s"""input_adapter.connector_framework {
       |  crawl_config_file = "crawl-extender.conf", crawl_seed_file = "seed.conf", id_vcrypt_file = "id.vcrypt"
       |  bootstrap_logging = false, max_text_size = 100000, extra_jars_dir = "plugins", urls_to_filter = []
       |}
       |storage_adapter { config = storage_in_db, storage_in_db {
       |  driver = "org.h2.Driver", url = "jdbc:h2:file:", database_location = "${dir.resolve("storage")}/"
       |  database_name = crawler, table_name = LEDGER, username = crawler, password = crawler } }
       |output_adapter { retry { max_attempts = 3, delay = 0, exponent_base = 1 }
       |$outputAdapter
       |}""".stripMargin)

  /**
   * The child runs in dir with the caller's arguments first, e.g. run("testit", "-l", "2") becomes
   * testit -l 2 -c <dir>/crawler.conf.
   */
  def run(args: String*): CrawlerProcess.Result = CrawlerProcess.run(dir.toFile, args ++ Seq("-c", conf.toString): _*)

  /** Opens the ledger, hands it to f and closes it again. */
  def withLedger[T](f: com.ibm.watson.crawler.storageadapterinterface.PersistState => T): T = {
    val ledger = StorageTypeFactory(GlobalConfig(conf.toString))
    // The ledger is committed and closed even when f throws.
    try f(ledger) finally ledger.commitAndCloseConnection()
  }

  /**
   * None when the ledger holds no state for the URI of that name under tree.
   */
  def lastState(name: String): Option[CrawlingState.Value] = withLedger(_.getUriLastState(IndexableUriId(uri(name))))
}

object CrawlFixture {
  /**
   * Its output_directory is relative, and every run starts in dir, so documents land in the
   * directory that output points at.
   */
  val TestAdapter = """class = "com.ibm.watson.crawler.testoutputadapter.TestOutputAdapter", test.output_directory = output"""
}
