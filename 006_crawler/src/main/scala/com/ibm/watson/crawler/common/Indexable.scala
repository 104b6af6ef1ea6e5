package com.ibm.watson.crawler.common

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.Base64

import scala.language.implicitConversions

/**
 * Structured data for a number of categories, one of which may be unstructured text.
 * All categories will be indexed with the same ACL.
 * The purpose of this data type is to carry all the data the crawlers retrieved, to be handed to some document indexer downstream.
 *
 * @param uniqueURI a URI that is unique, repeatable (get the same URI if run crawler on same source content) and deterministic in the source content (e.g. file path). This field is not optional.
 * @param defaultAcl read ACL to apply to all documents of this Indexable, unless overridden by an IndexablePartProperties inside the parts.
 * @param parts Structured_Metadata or Unstructured_Text
 */
@SerialVersionUID(123L)
case class Indexable(uniqueURI: IndexableUriId, defaultAcl: String, parts : Seq[IndexablePart]) extends Serializable {
  // hash of the trimmed URI
  val uniqueHashId = IndexableHashId(HashingAlgorithm.hash(uniqueURI.toString.trim))

  /**
   * Tries parts in their stored order and returns the first result f is defined for; None when
   * parts is empty or nothing matches.
   */
  def convertFirstPartMatching[Transformed](f: PartialFunction[IndexablePart,Transformed]): Option[Transformed] = {
    parts.collectFirst(f)
  }
}

object Indexable {
  def apply(uri: String, acl: String, parts: Seq[IndexablePart])(implicit d: DummyImplicit): Indexable =
    Indexable(IndexableUriId(uri), acl, parts)
}

@SerialVersionUID(123L)
case class IndexablePartProperties(
                                    acl: String = "",               // you may optionally override a parent Indexable'defaultAcl on a per-part basis, e.g. for per-row ACL in a database.
                                    vseKeyNormalized: String = "",  // normalized form of vseKey
                                    vseKey: String = "",            // the actual URL at which the document can be retrieved verbatim.
                                    encoding: String = "",          // Was the document base64-encoded?
                                    contentType: String = "") extends Serializable

@SerialVersionUID(123L)
trait IndexablePart extends Serializable {
  val properties: IndexablePartProperties
}

/**
 * Part made of text out of which natural language would be parsed.
 *
 * @param properties ACL, URL, charset, content-type of the text.
 * @param document text or name of the temporary file that contains it.
 */
case class Unstructured_Text(properties: IndexablePartProperties, document: Document) extends IndexablePart

/**
 * Value for a Metadata group of key-value pairs
 */
@SerialVersionUID(123L)
case class Content(name: String, value: String) extends Serializable

/**
 * A table or record of contents as key-value pairs
 *
 * @param url the VSE field of url
 * @param contents key-value pairs, with each value as text content.
 */
@SerialVersionUID(123L)
case class Metadata(url: IndexableUriId, contents: Seq[Content]) extends Serializable

case class Structured_Metadata(properties: IndexablePartProperties, metadata: Metadata) extends IndexablePart

/**
 * Wrapper for an UTF-8 String document (e.g. plain text), or a temporary file that stores such document (e.g. Binary file needing text extraction).
 * In the case of String, it will be base64-encoded if need be.
 * The encoding field is to describe the text's encoding, not to convert it to that encoding.
 *
  * @param encoding optional - How was the content field encoded to be transported via JSON; default means raw
 * @param contentType MIME type, e.g. "text/plain" or "application/pdf" of the content.
 * @param content either an UTF-8 String (for text files) or a temporary file that stores a document (e.g. PDF) for which to extract text
 */
@SerialVersionUID(123L)
case class Document(encoding: String, contentType: String, content: Either[String,File]) extends Serializable {
  override def toString: String =
    content match {
      // Only the first 25 characters are shown, so long text stays out of logs; "..." is appended
      // even when the text is shorter.
      case Left(s1) => s"Document($encoding, $contentType, ${s1.take(25)}...)"
      case Right(f) => s"Document($encoding, $contentType, ${f.getPath})"
    }

  def unencodedBytes: Array[Byte] = {
     content match {
      case Left(s) =>
        // Only the exact value "base64" is decoded; any other encoding, including the empty
        // default, yields the string's bytes as they are. Malformed base64 makes the decoder throw
        // IllegalArgumentException.
        if (encoding == "base64")
          Base64.getDecoder.decode(s)
        else
          s.getBytes(StandardCharsets.UTF_8)
      case Right(f) =>
        // Reads the whole file into memory, so large temporary files cost their full size; a
        // missing file throws an IOException.
        Files.readAllBytes(f.toPath)
    }
  }
}

/**
 * toString returns the bare id, so string interpolation prints the plain value instead of the
 * wrapper.
 */
final case class IndexableHashId(id: String) extends AnyVal { override def toString = id }

/**
 * toString returns the bare id, which is what uniqueHashId trims and hashes.
 */
final case class IndexableUriId(id: String) extends AnyVal { override def toString = id }

object IndexableUriId {
  implicit def fromString(id: String): IndexableUriId = IndexableUriId(id)
  implicit def asString(uri: IndexableUriId): String = uri.id
}
