/*
 * Writes each Indexable to its own file under the configured output directory as a HOCON document.
 * The document holds the URI, hash id, default ACL, fixed status strings and the joined VXML
 * crawl-data of its parts, all under crawl-urls.crawl-url. Construction reads the adapter config
 * and makes sure the directory exists before any send. send names the file after the hash id,
 * wrapIntoHocon builds the config, and writeIndexableAsStringToFile renders and writes it. A
 * TestResult returns the URI and whether the file exists after writing.
 */
package com.ibm.watson.crawler.testoutputadapter

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.ObjectOutputStream
import java.nio.charset.StandardCharsets

import scala.util.Try

import com.ibm.watson.crawler.common.Indexable
import com.ibm.watson.crawler.common.IndexableHashId
import com.ibm.watson.crawler.common.IndexableUriId
import com.ibm.watson.crawler.configuration.GlobalConfig
import com.ibm.watson.crawler.connectorframeworkinputadapter.vxml.AsVxmlCrawlDataString
import com.ibm.watson.crawler.outputadapter.OutputAdapter
import com.ibm.watson.crawler.outputadapter.OutputAdapterResult
import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigRenderOptions
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueFactory

class TestOutputAdapter(globalConfig: GlobalConfig) extends OutputAdapter {

  private val config = new TestAdapterConfig(globalConfig)
  /**
   * This method ensures that the directory configured as the output directory exists, and if
   * not, it will attempt to create it.
   *
   * @throws IllegalArgumentException if the configured output directory exists but is not a
   *   directory.
   *
   * @throws IllegalArgumentException if the configured output directory does not exist, but
   *   cannot be created.
   */
  def ensureDirectoryExists(): Unit = {
    val dir = new File(config.outputDir)

    // mkdirs returns false both when creation fails and when the directory already exists, so the
    // checks below tell these cases apart; an existing directory passes silently.
    val made = dir.mkdirs()
    if (!made) {
      if (dir.exists && !dir.isDirectory) {
        throw new IllegalArgumentException(mf(t("Test output directory {0} exists, but is not a directory."), dir.getAbsolutePath))
      } else if (!dir.exists) {
        throw new IllegalArgumentException(mf(t("Test output directory {0} could not be created."), dir.getAbsolutePath))
      }
    }
  }

  // Runs in the constructor, so a bad output directory fails creation of the adapter rather than
  // the first send.
  ensureDirectoryExists()

  /**
   * Writes the indexable as HOCON into a file in the output directory, named after the
   * indexable's hash id.
   *
   * @param indexable The indexable to write
   * @return The result of the operation
   */
  override def send(indexable: Indexable): Try[OutputAdapterResult[_]] = {
    val filename = indexable.uniqueHashId.toString
    // Joins the directory and hash id with the platform separator; a later indexable with the same
    // hash id overwrites the earlier file.
    val file = new File(List(config.outputDir, filename).mkString(File.separator))
    // Any exception from building, rendering or writing comes back as a Failure instead of being
    // thrown.
    Try { writeIndexableAsStringToFile(indexable, file) }
  }
  val CrawlConfigRoot = "crawl-urls.crawl-url"

  object CrawlDefaults {
    val COMPLETE = "complete"
    val REENQUEUED = "reenqueued"
    val ToBeINDEXED = "to-be-indexed"
  }

  def makeNodeKey(key: String) = {
    // For example "url" becomes "crawl-urls.crawl-url.url", a path that withValue expands into
    // nested objects.
    s"$CrawlConfigRoot.$key"
  }

  def makeNodeValue(value: String): ConfigValue = {
    return ConfigValueFactory.fromAnyRef(value)
  }

  def wrapIntoHocon(url: IndexableUriId, hash: IndexableHashId, acl: String, crawlDatas: String) = {
    val stuff = Map(
      "url" -> url.toString(),
      "urlhash" -> hash.toString(),
      "acl" -> acl,
      "synchronization" -> CrawlDefaults.ToBeINDEXED,
      "status" -> CrawlDefaults.COMPLETE,
      "enqueue-type" -> CrawlDefaults.REENQUEUED,
      "data" -> crawlDatas)

    // Starts from an empty config and adds each pair, giving one crawl-url object under crawl-urls
    // with seven string fields.
    stuff.foldLeft(ConfigFactory.empty()) {
      case (config, (key, value)) => config.withValue(makeNodeKey(key), makeNodeValue(value))
    }
  }
  private def writeIndexableAsStringToFile(indexable: Indexable, file: File): TestResult = {

    // mkString with no separator joins the parts' crawl-data strings end to end.
    val crawlDatas = indexable.parts.map( part => AsVxmlCrawlDataString(part)).mkString

    val crawlUrl:Config = wrapIntoHocon(indexable.uniqueURI, indexable.uniqueHashId,indexable.defaultAcl, crawlDatas)

    val bufferedWriter = new BufferedWriter(new FileWriter(file, StandardCharsets.UTF_8))

    val renderOpts = ConfigRenderOptions.defaults().setOriginComments(false).setComments(false).setJson(false)

    // The finally block closes the writer even if write throws; that exception still reaches the
    // Try in send.
    try bufferedWriter.write(crawlUrl.root().render(renderOpts))
    finally bufferedWriter.close()
    // Success is judged only by the file existing once the writer is closed.
    new TestResult(indexable.uniqueURI, file.exists())
  }

  private def writeIndexableToFile(indexable: Indexable, file: File): TestResult = {
    val oos = new ObjectOutputStream(new FileOutputStream(file))
    oos.writeObject(new SerializedIndexable(indexable))
    oos.close()
    new TestResult(indexable.uniqueURI, file.exists())
  }
}

class TestResult(val uniqueUri: IndexableUriId, val isSuccess: Boolean) extends OutputAdapterResult[String] {
  val response: String = "testResult"
}

@SerialVersionUID(123L)
class SerializedIndexable(indexable: Indexable) extends Serializable {
  override def toString = {
    s"SerializedIndexable($indexable)"
  }
}
