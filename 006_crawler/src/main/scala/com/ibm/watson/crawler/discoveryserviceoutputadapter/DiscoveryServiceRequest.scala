/*
 * Builds a multipart HTTP POST for a document-ingestion service from one crawled Indexable. The
 * companion's apply takes the first unstructured-text part as the file and merges an id and
 * optional sourceUrl with the first structured-metadata part into JSON metadata. It also picks the
 * configuration, preferring inline content over an ID. build then puts a configuration ID in the
 * query string, while toEntity places inline configuration, metadata and the file in the body;
 * extra headers come from a system property.
 */
package com.ibm.watson.crawler.discoveryserviceoutputadapter

import java.io.ByteArrayInputStream

import scala.collection.JavaConverters.mapAsJavaMapConverter
import scala.util.Try

import org.apache.wink.json4j.JSONObject
import org.apache.http.HttpEntity
import org.apache.http.NameValuePair
import org.apache.http.client.methods.HttpPost
import org.apache.http.client.utils.URIBuilder
import org.apache.http.entity.ContentType
import org.apache.http.entity.mime.MultipartEntityBuilder
import org.apache.http.message.BasicNameValuePair

import com.ibm.watson.crawler.common.Indexable
import com.ibm.watson.crawler.common.Logging
import com.ibm.watson.crawler.common.Structured_Metadata
import com.ibm.watson.crawler.common.Unstructured_Text
import com.ibm.watson.crawler.outputadapter.Credentials
import com.ibm.watson.crawler.outputadapter.Http

/**
 * The filename is both the multipart file name and, through apply, the sourceUrl metadata value.
 */
sealed case class DocumentAndFilename(val document: com.ibm.watson.crawler.common.Document, val filename: String)

sealed case class ConfigurationID(value: String)
sealed case class ConfigurationContent(value: String)

/**
 * The constructor is private, so instances are built only through the companion's apply.
 */
class DiscoveryServiceRequest private (
  document: Option[DocumentAndFilename],
  configuration: Option[Either[ConfigurationID, ConfigurationContent]],
  metadata: JSONObject) {
  
  /**
   * Only a Left yields a parameter, so at most one of this and configAsStringContent is defined,
   * and neither is when configuration is None.
   */
  def configAsNamedValuePair: Option[NameValuePair] = {
    this.configuration.flatMap { either => either match {
        case Left(configId) => Some(new BasicNameValuePair("configuration_id", configId.value))
        case Right(_) => None
      }
    }
  }
  
  def configAsStringContent: Option[String] = {
    this.configuration.flatMap { either => either match {
        case Left(_) => None
        case Right(configContent) => Some(configContent.value)
      }
    }
  }
  
  def build(
      url: String,
      credentials: Credentials,
      userAgent: UserAgent): HttpPost = {
    // The parameter must be added before the HttpPost is created, because the URI is fixed when
    // the request is constructed.
    val urlBuilder = new URIBuilder(url)
    this.configAsNamedValuePair.foreach { c => urlBuilder.addParameter(c.getName, c.getValue) }
    val httpRequest = Http.authenticate(new HttpPost(urlBuilder.build()), credentials)
    httpRequest.setEntity(this.toEntity)
    httpRequest.setHeader("User-Agent", userAgent.toString)
    httpRequest.setHeader("Accept", ContentType.APPLICATION_JSON.getMimeType())
    // Runs after User-Agent and Accept are set, so a same-named extra header replaces them; e.g.
    // "X-A: 1|X-B:2" sets X-A=1 and X-B=2.
    this.withKeyValuePairProperty("crawler.discovery.extra_headers") { httpRequest.setHeader(_, _) }
    return httpRequest
  }
  
  // Reads a system property holding delimited key/value pairs and hands each trimmed pair to function.
  def withKeyValuePairProperty(
    property: String, headerDelimiter: String = "\\|", kvDelimiter: String = ":")(
    function: (String, String) => Unit): Unit = {
    
    // Try absorbs a SecurityException from getProperty, and Option.apply turns an unset (null)
    // property into None, which adds nothing.
    Try(System.getProperty(property))
      .map { Option.apply }
      .foreach(_ match {
        case Some(headersString) => {
          val headers = headersString.split(headerDelimiter)
          for (header <- headers) {
            // A limit of 2 keeps later colons in the value, so "Auth: a:b" gives ("Auth", "a:b");
            // a pair without a colon passes the same trimmed text as both name and value.
            val kv = header.split(kvDelimiter, 2)
            function(kv.head.trim, kv.last.trim)
          }
        }
        case None => {}
      })
  }
  
  private[discoveryserviceoutputadapter]
  def toEntity: HttpEntity = {
    def addDocumentToBuilder(
      builder: MultipartEntityBuilder,
      doc: DocumentAndFilename): MultipartEntityBuilder = {
      // Both branches attach the content as a part named "file"; Left content is sent as its
      // unencoded bytes, while the Right value goes straight to the builder.
      doc.document.content match {
        case Left(_) =>
          builder.addBinaryBody(
            "file", new ByteArrayInputStream(doc.document.unencodedBytes),
            ContentType.APPLICATION_OCTET_STREAM, doc.filename)
        case Right(f) =>
          builder.addBinaryBody(
            "file", f, ContentType.APPLICATION_OCTET_STREAM, doc.filename)
      }
    }
    
    val builder = MultipartEntityBuilder.create()
    // Parts are added in order: optional configuration, then metadata, then the optional file.
    this.configAsStringContent.foreach { content =>
      builder.addTextBody("configuration", content, ContentType.APPLICATION_JSON)
    }
    builder.addTextBody("metadata", metadata.toString(), ContentType.APPLICATION_JSON)
    this.document.foreach { doc => addDocumentToBuilder(builder, doc) }
    return builder.build()
  }
}

object DiscoveryServiceRequest extends Logging {
  def apply(indexable: Indexable, config: DiscoveryServiceConfig): DiscoveryServiceRequest = {
    val probableDocument = DiscoveryServiceRequest.extractFirstDocumentPart(indexable)
    val possibleDocumentFilename = probableDocument.map { _.filename }
    val metadata = DiscoveryServiceRequest.buildMetadata(indexable, possibleDocumentFilename)
    // The configuration is optional; with neither configuration nor configurationId set, the
    // request carries no configuration at all.
    val discoveryConfig = DiscoveryServiceRequest.loadDiscoveryConfig(config)
    Logger.debug(
      s"Making Discovery Service request with document: ${probableDocument}, metadata: ${metadata}")
    return new DiscoveryServiceRequest(probableDocument, discoveryConfig, metadata)
  }
  
  def buildMetadata(
    indexable: Indexable,
    possibleDocumentFilename: Option[String]): JSONObject = {
    
    val requiredMetadata = DiscoveryServiceRequest.extractRequiredMetadata(
      indexable, possibleDocumentFilename)
    val additionalMetadata = DiscoveryServiceRequest.extractFirstMetadataPart(indexable)
    // On duplicate keys the right operand wins, so a structured-metadata entry named "id" or
    // "sourceUrl" replaces the required value.
    val allMetadata = requiredMetadata ++ additionalMetadata
    return DiscoveryServiceRequest.metadataToJsonObject(allMetadata)
  }
  
  def extractFirstMetadataPart(indexable: Indexable): Map[String, String] = {
    return indexable.convertFirstPartMatching {
      case part: Structured_Metadata => extractMetadataFromStructured(part)
    } getOrElse Map.empty[String, String]
  }
  
  def extractFirstDocumentPart(indexable: Indexable): Option[DocumentAndFilename] = {
    return indexable.convertFirstPartMatching {
      case part: Unstructured_Text => unstructuredPartToDocumentAndFilename(part)
    }
  }
  
  def metadataToJsonObject(allMetadata: Map[String, String]): JSONObject = {
    new JSONObject(allMetadata.asJava)
  }
  
  def loadDiscoveryConfig(
      serviceConfig: DiscoveryServiceConfig): Option[Either[ConfigurationID, ConfigurationContent]] = {
    // Inline configuration takes precedence; the ID is used only when no configuration content is
    // set.
    return serviceConfig
      .configuration
      .map(content => Right(ConfigurationContent(content.toString)))
      .orElse(serviceConfig.configurationId.map(id => Left(ConfigurationID(id))))
  }
  
  def extractRequiredMetadata(
    indexable: Indexable,
    filename: Option[String]): Map[String, String] = {
    
    val alwaysPresent = List("id" -> indexable.uniqueHashId.toString())
    // sourceUrl is added only when a document part exists, and its value is that part's filename.
    return (alwaysPresent ++ filename.map { "sourceUrl" -> _ }).toMap
  }
  
  def unstructuredPartToDocumentAndFilename(part: Unstructured_Text) = {
    DocumentAndFilename(part.document, part.properties.vseKey)
  }
  
  def extractMetadataFromStructured(part: Structured_Metadata): Map[String, String] = {
    // If several contents share a name, toMap keeps the last one.
    part.metadata.contents.map { content => content.name -> content.value }.toMap
  }
}
