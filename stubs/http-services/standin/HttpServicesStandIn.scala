// Stand-in for the outside HTTP services the crawler's output adapters post to (the Watson Discovery
// Service, the Watson Orchestration Service and a WEX/Velocity server), which can't be had here.
// One server on 127.0.0.1 takes each adapter's requests as the adapter sends them, checks the Basic
// or form credentials, stores the documents (in memory and, if given, under a directory) and answers
// in the form each adapter reads:
//   POST/GET /discovery/v1/environments/{env}/collections/{col}/documents/{id}?version=...
//   POST     /orchestration/<any endpoint>   (multipart config, metadata, file)
//   POST     /wex/<any path>                 (x-www-form-urlencoded v.app, v.function, collection, v.username, v.password, crawl-nodes)
// `busy` answers that many document uploads with 503 first, as an overloaded service would.
package standin

import java.io.File
import java.net.{InetAddress, InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.{ISO_8859_1, UTF_8}
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

import scala.collection.JavaConverters._
import scala.util.Try

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import org.apache.wink.json4j.{JSONArray, JSONObject}

case class Stored(service: String, id: String, fields: Map[String, String], file: Option[Array[Byte]])

class HttpServicesStandIn(port: Int, user: String, password: String, store: Option[File] = None, busy: Int = 0) {
  val documents = new ConcurrentLinkedQueue[Stored]()
  val requests = new ConcurrentLinkedQueue[String]()
  private val busyLeft = new AtomicInteger(busy)
  private val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, port), 0)

  def boundPort: Int = server.getAddress.getPort
  def start(): this.type = { server.start(); this }
  def stop(): Unit = server.stop(0)

  private case class Reply(code: Int, body: String, contentType: String = "application/json")

  private def error(code: Int, message: String) = Reply(code, new JSONObject(Map[String, Any]("code" -> code, "error" -> message).asJava).toString)

  private def handle(path: String)(serve: (HttpExchange, Array[Byte]) => Reply): Unit =
    server.createContext(path, (exchange: HttpExchange) => {
      val body = exchange.getRequestBody.readAllBytes()
      requests.add(s"${exchange.getRequestMethod} ${exchange.getRequestURI}")
      val reply = Try(serve(exchange, body)).recover { case e => error(400, e.toString) }.get
      val bytes = reply.body.getBytes(UTF_8)
      exchange.getResponseHeaders.set("Content-Type", reply.contentType)
      exchange.sendResponseHeaders(reply.code, bytes.length)
      exchange.getResponseBody.write(bytes)
      exchange.close()
    })

  private def basicAuthorized(exchange: HttpExchange): Boolean =
    Option(exchange.getRequestHeaders.getFirst("Authorization")).exists(
      _ == "Basic " + Base64.getEncoder.encodeToString(s"$user:$password".getBytes(UTF_8)))

  private def isBusy: Boolean = busyLeft.getAndUpdate(n => math.max(n - 1, 0)) > 0

  private def save(doc: Stored): Unit = {
    documents.add(doc)
    store.foreach { dir =>
      val target = new File(dir, doc.service)
      target.mkdirs()
      val name = doc.id.replaceAll("[^A-Za-z0-9._-]", "_")
      Files.write(new File(target, name + ".fields").toPath, doc.fields.map { case (k, v) => s"$k: $v" }.mkString("\n").getBytes(UTF_8))
      doc.file.foreach(bytes => Files.write(new File(target, name).toPath, bytes))
    }
  }

  /** multipart/form-data parts: name -> (text, bytes, filename) */
  private def multipart(exchange: HttpExchange, body: Array[Byte]): Map[String, (String, Array[Byte], Option[String])] = {
    val contentType = Option(exchange.getRequestHeaders.getFirst("Content-Type")).getOrElse("")
    val boundary = "boundary=([^;]+)".r.findFirstMatchIn(contentType).map(_.group(1).trim.stripPrefix("\"").stripSuffix("\""))
      .getOrElse(throw new IllegalArgumentException("not multipart/form-data"))
    new String(body, ISO_8859_1).split(java.util.regex.Pattern.quote("--" + boundary)).toList.drop(1)
      .takeWhile(!_.startsWith("--")).map { part =>
        val headerEnd = part.indexOf("\r\n\r\n")
        val headers = part.substring(0, headerEnd)
        val content = part.substring(headerEnd + 4).stripSuffix("\r\n").getBytes(ISO_8859_1)
        val name = "name=\"([^\"]*)\"".r.findFirstMatchIn(headers).get.group(1)
        val filename = "filename=\"([^\"]*)\"".r.findFirstMatchIn(headers).map(_.group(1))
        name -> ((new String(content, UTF_8), content, filename))
      }.toMap
  }

  private def form(body: Array[Byte]): Map[String, String] =
    new String(body, UTF_8).split("&").filter(_.nonEmpty).map { pair =>
      val Array(k, v) = pair.split("=", 2).padTo(2, "")
      URLDecoder.decode(k, "UTF-8") -> URLDecoder.decode(v, "UTF-8")
    }.toMap

  private val DocumentPath = "/discovery/v1/environments/([^/]+)/collections/([^/]+)/documents/([^/?]+)".r

  handle("/discovery") { (exchange, body) =>
    val query = Option(exchange.getRequestURI.getRawQuery).getOrElse("")
    (exchange.getRequestMethod, exchange.getRequestURI.getPath) match {
      case _ if !basicAuthorized(exchange) => error(401, "Not Authorized")
      case _ if !query.split("&").exists(_.startsWith("version=")) => error(400, "The version parameter is required")
      case ("POST", DocumentPath(env, collection, id)) =>
        if (isBusy) error(503, "Service Unavailable")
        else {
          val parts = multipart(exchange, body)
          val metadata = new JSONObject(parts("metadata")._1)
          save(Stored("discovery", id, Map("environment" -> env, "collection" -> collection, "metadata" -> metadata.toString)
            ++ parts.get("configuration").map("configuration" -> _._1), parts.get("file").map(_._2)))
          new Reply(200, new JSONObject(Map("document_id" -> id, "status" -> "processing").asJava).toString)
        }
      // This stub reports available for any stored discovery document with this id, whatever
      // environment or collection the path names, and does so right after upload; the real
      // Discovery service keeps documents per collection and reports processing until ingestion
      // ends.
      case ("GET", DocumentPath(_, _, id)) =>
        if (documents.asScala.exists(d => d.service == "discovery" && d.id == id))
          Reply(200, new JSONObject(Map("document_id" -> id, "status" -> "available").asJava).toString)
        else error(404, "Document not found")
      case _ => error(404, "Not Found")
    }
  }

  handle("/orchestration") { (exchange, body) =>
    if (exchange.getRequestMethod != "POST") error(405, "Method Not Allowed")
    else if (!basicAuthorized(exchange)) error(401, "Not Authorized")
    else if (isBusy) error(503, "Service Unavailable")
    else {
      val parts = multipart(exchange, body)
      val config = new JSONObject(parts("config")._1)
      val metadata = new JSONObject(parts("metadata")._1)
      val id = metadata.getString("id")
      val file = parts.get("file").map(_._2)
      save(Stored("orchestration", id, Map("config" -> config.toString, "metadata" -> metadata.toString), file))
      val warnings = new JSONArray()
      if (file.forall(_.isEmpty))
        warnings.add(new JSONObject(Map("phase" -> "convert", "warning_id" -> "empty_document", "description" -> "The document has no content.").asJava))
      Reply(200, new JSONObject(Map[String, Any]("document_id" -> id, "status" -> "indexed", "warnings" -> warnings).asJava).toString)
    }
  }

  handle("/wex") { (exchange, body) =>
    // like a servlet container, the body is read as form fields only when it is sent as a form
    val isForm = Option(exchange.getRequestHeaders.getFirst("Content-Type")).exists(_.startsWith("application/x-www-form-urlencoded"))
    val fields = if (isForm) form(body) else Map.empty[String, String]
    if (exchange.getRequestMethod != "POST") error(405, "Method Not Allowed")
    else if (fields.get("v.username").contains(user) && fields.get("v.password").contains(password)) {
      if (fields.get("v.app").contains("api-rest") && fields.get("v.function").contains("search-collection-enqueue-xml") && fields.contains("collection")) {
        if (isBusy) error(503, "Service Unavailable")
        else {
          val crawlUrls = scala.xml.XML.loadString(fields("crawl-nodes")) \ "crawl-url"
          crawlUrls.foreach { crawlUrl =>
            save(Stored("wex", crawlUrl \@ "url", Map("collection" -> fields("collection"), "crawl-url" -> crawlUrl.toString), None))
          }
          Reply(200, s"""<crawler-service-enqueue-response n-success="${crawlUrls.size}" n-failed="0"/>""", "text/xml")
        }
      } else Reply(400, "<exception>Unknown function or missing collection</exception>", "text/xml")
    } else Reply(401, "<exception>Not Authorized</exception>", "text/xml")
  }
}

object HttpServicesStandIn {
  /** port user password [store directory] */
  def main(args: Array[String]): Unit = {
    val server = new HttpServicesStandIn(args(0).toInt, args(1), args(2), args.lift(3).map(new File(_))).start()
    println(s"HTTP services stand-in listening on http://127.0.0.1:${server.boundPort}/ (discovery, orchestration, wex)")
  }
}
