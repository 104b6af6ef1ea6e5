package com.ibm.watson.crawler.storageadapters

import java.io.BufferedWriter
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, Paths, StandardOpenOption}
import java.sql.{ResultSet, Timestamp}

import com.ibm.watson.crawler.common.IndexableUriId
import com.ibm.watson.crawler.common.storagedatatype.CurrentTime
import com.ibm.watson.crawler.connectorframeworkinputadapter.vxml.ReEnqueue
import com.ibm.watson.crawler.storageadapterinterface._
import com.typesafe.config.Config
import net.ceedubs.ficus.Ficus._

import scala.collection.concurrent.TrieMap

/**
 * Keeps the ledger in one text file, <file_location>/<file_name> of the storage_in_file block
 * (./storage/file/ledger.txt when absent), one line per state change: state id, time, URI and the
 * crawl-url XML (empty once the URI has one), tab separated, with backslash, tab and line breaks
 * escaped. The file is read into an InMemoryPersistAdapter on construction, which answers every
 * lookup, and each new state is written through at once, so a later resume or refresh finds it.
 */
class FilePersistAdapter(override val config: Option[Config]) extends PersistState {
  import FilePersistAdapter._

  val file: Path = Paths.get(
    config.flatMap(_.getAs[String](LocationKey)).getOrElse(DefaultLocation),
    config.flatMap(_.getAs[String](NameKey)).getOrElse(DefaultName))

  private val memory = new InMemoryPersistAdapter(config)
  private var writer: Option[BufferedWriter] = None

  if (Files.exists(file)) {
    new String(Files.readAllBytes(file), UTF_8).split("\n", -1).dropRight(1).foreach { line =>
      val fields = line.split("\t", -1)
      // a line cut short by a stopped run is skipped
      if (fields.length == 4) {
        memory.addStamp(IndexableUriId(unescape(fields(2))),
          DocumentStamp(CrawlingState(fields(0).toInt), Timestamp.valueOf(fields(1))), unescape(fields(3)))
      }
    }
  }

  override def addUriState(key: IndexableUriId, state: CrawlingState.Value, CrawlUrl: String): Int = synchronized {
    val stamp = DocumentStamp(state, CurrentTime)
    // the XML is written only while the URI has none, as the in-memory ledger keeps the first
    val xml = if (memory.getCrawlXMLData(key).isEmpty) CrawlUrl else ""
    val out = writer.getOrElse(Files.newBufferedWriter(file, UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND))
    writer = Some(out)
    out.write(s"${state.id}\t${stamp.ts}\t${escape(key.id)}\t${escape(xml)}\n")
    out.flush()
    memory.addStamp(key, stamp, CrawlUrl)
  }

  override def getUriAllStates(key: IndexableUriId): List[DocumentStamp] = memory.getUriAllStates(key)

  override def getUriLastState(key: IndexableUriId): Option[CrawlingState.Value] = memory.getUriLastState(key)

  override def cleanStorageSpace(): Unit = synchronized {
    commitAndCloseConnection()
    memory.cleanStorageSpace()
    if (Files.exists(file)) Files.write(file, Array.empty[Byte])
  }

  override def createPersistStorage(): Unit = {
    Files.createDirectories(file.toAbsolutePath.getParent)
    if (!Files.exists(file)) Files.createFile(file)
  }

  override def getAllUnfinishedUri(value: CrawlingState.Value): List[ReEnqueue] = memory.getAllUnfinishedUri(value)

  override def getAllRetrievingUri(value: CrawlingState.Value): TrieMap[IndexableUriId, ReEnqueue] = memory.getAllRetrievingUri(value)

  override def getAllSubmittedUri(value: CrawlingState.Value): TrieMap[IndexableUriId, Long] = memory.getAllSubmittedUri(value)

  override def commitAndCloseConnection(): Unit = synchronized {
    writer.foreach(_.close())
    writer = None
  }

  override def getAllUriByLastState(value: CrawlingState.Value): ResultSet = memory.getAllUriByLastState(value)

  override def getCrawlXMLData(key: IndexableUriId): String = memory.getCrawlXMLData(key)

  override def getStoredUriForInputAdapter(value: CrawlingState.Value): scala.collection.concurrent.Map[IndexableUriId, ReEnqueue] = memory.getStoredUriForInputAdapter(value)

  override def getStoredUriForOutputAdapter(value: CrawlingState.Value): scala.collection.concurrent.Map[IndexableUriId, Long] = memory.getStoredUriForOutputAdapter(value)

  /** True once the file holds a state, as the database ledger must hold rows. */
  override def storageExists: Boolean = memory.storageExists

  override def commitModification(): Unit = synchronized(writer.foreach(_.flush()))

  override def logStatistics(ts: Timestamp): Unit = memory.logStatistics(ts)
}

object FilePersistAdapter {
  val LocationKey = "file_location"
  val NameKey = "file_name"
  val DefaultLocation = "./storage/file/"
  val DefaultName = "ledger.txt"

  def escape(text: String): String =
    text.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r")

  def unescape(text: String): String = {
    val result = new StringBuilder
    var i = 0
    while (i < text.length) {
      if (text(i) == '\\' && i + 1 < text.length) {
        i += 1
        result += (text(i) match { case 't' => '\t' case 'n' => '\n' case 'r' => '\r' case c => c })
      } else result += text(i)
      i += 1
    }
    result.toString
  }
}
