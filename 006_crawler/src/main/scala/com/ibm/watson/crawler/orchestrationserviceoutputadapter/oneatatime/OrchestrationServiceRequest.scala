/*
 * Turns one crawled Indexable into a multipart HTTP entity. The first document part and its
 * metadata are worked out once, at construction. toEntity then adds the configuration text and the
 * metadata JSON, and adds the part's content as a binary part under the part's filename when a
 * document part exists.
 */
package com.ibm.watson.crawler.orchestrationserviceoutputadapter.oneatatime

import java.io.ByteArrayInputStream

import org.apache.http.HttpEntity
import org.apache.http.entity.ContentType
import org.apache.http.entity.mime.MultipartEntityBuilder

import com.ibm.watson.crawler.common.Indexable
import com.ibm.watson.crawler.discoveryserviceoutputadapter.DiscoveryServiceRequest
import com.ibm.watson.crawler.orchestrationserviceoutputadapter.OrchestrationServiceConfig

/**
 * One document for the Orchestration Service, as a multipart body: the orchestration and R&R
 * configuration ("config"), the metadata JSON ("metadata") and the first text part ("file").
 */
case class OrchestrationServiceRequest(in: Indexable, config: OrchestrationServiceConfig) {
  /**
   * None when the Indexable has no document part; the metadata then gets no filename and the
   * entity carries no file part.
   */
  private val document = DiscoveryServiceRequest.extractFirstDocumentPart(in)
  private val metadata = DiscoveryServiceRequest.buildMetadata(in, document.map(_.filename))

  def toEntity: HttpEntity = {
    val builder = MultipartEntityBuilder.create()
    builder.addTextBody("config", config.OrchestrationAndRAndRConfig, ContentType.APPLICATION_JSON)
    builder.addTextBody("metadata", metadata.toString, ContentType.APPLICATION_JSON)
    document.foreach { doc =>
      doc.document.content match {
        // Left content is sent from the document's unencoded bytes, not from the Left value
        // itself.
        case Left(_) =>
          builder.addBinaryBody("file", new ByteArrayInputStream(doc.document.unencodedBytes), ContentType.APPLICATION_OCTET_STREAM, doc.filename)
        case Right(f) =>
          builder.addBinaryBody("file", f, ContentType.APPLICATION_OCTET_STREAM, doc.filename)
      }
    }
    builder.build()
  }
}
