package com.ibm.watson.crawler.connectorframeworkinputadapter.net

import java.io.{InputStream, OutputStream}
import java.net.{InetAddress, ServerSocket, Socket}
import monix.execution.Scheduler.Implicits.global
import monix.eval.Task
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt
import scala.util.{Failure, Success, Try}
import com.ibm.watson.crawler.common._

/** 2-way communication channel that is used to communicate with Java
  *
  * Think of this class as a wrapper around [[java.net.Socket]]
  */
case class TwoWayChannel(socket: Socket) extends Logging {

  val transmitter: OutputStream = socket.getOutputStream

  val receiver: InputStream = socket.getInputStream

  /** This method closes the underlying socket connection in case authentication fails.
   *
   * @param token security token that is expected as part of the first message read from the socket. This token is used
   *              to authenticate the connection. If the message does not contain this token, the connection is closed
   */
  def authenticateOrClose(token: String): Try[TwoWayChannel] = {
    // This blocks until one whole message is read. The token may appear anywhere in its content.
    val message = try readOneMessage() catch { case e: Throwable => close(); throw e }
    if (message.content.contains(token)) {
      Success(this)
    } else {
      Logger.error(t("Did not receive expected token for authentication."))
      close()
      Failure(new Exception("Did not receive expected token."))
    }
  }

  def close(): Unit = {
    socket.close()
  }

  def readOneMessage(): XmlSocketMessage = {
    XmlSocketMessage(receiver)
  }

  def sendOneMessage(message: XmlSocketMessage): Unit = {
    transmitter.write(message.toBytes)
    // Flushing sends the message now instead of leaving it buffered.
    transmitter.flush()
    Logger.trace(s"Node sent to socket with value: ${message}");
  }
}

/** Companion object for TwoWayChannel. Also see TwoWayChannel. */
object TwoWayChannel {

  /**
   * ServerSocket uses its own default queue length for a backlog of 0 or less.
   */
  private val defaultConnectionBacklogQueueSize: Int = 0
  // a null host name makes the server socket bind to the loopback address
  private val localHostOnly: Null = null

  /** Open a server socket (can be used be Java client to connect to this socket).
    *
    * The port actually bound is returned along with the socket.
    *
    * @return the bound port and a [[Task]] object promising to return the connected socket for subsequent communication.
    */
  def openServerSocket(port: Port = Port()): (Port, Task[Socket]) = {
    // get rethrows any bind failure, so callers see an exception, not a Failure.
    Try {
      createServerSocket(port)
    } map { socket =>
      (Port(socket.getLocalPort), Task.fork(Task.eval(try socket.accept() finally socket.close())))
    } get
  }

  def createServerSocket(port: Port): ServerSocket = {
    val Port(portNumber) = port
    val backlog = defaultConnectionBacklogQueueSize
    val bindAddress = localHostOnly
    new ServerSocket(portNumber, backlog, InetAddress.getByName(bindAddress))
  }

  /**
   * Opens a server socket via [[openServerSocket]], passes the allocated port to the given action and waits
   * up to 30 seconds for the connection, which is then authenticated.
   *
   * @param token  security token expected in the first message received on the connection.
   * @param action Block of code that takes the allocated port as input and then uses that port to open and send a
   *               control message to the server to establish communication.
   * @return A connection that has been authenticated to ensure that the communication
   *         channel is secure and can be trusted.
   */
  def withTokenAndAction(token: String, action: Port => Unit): Try[TwoWayChannel] = {
    val (serverPort, serverSocket) = openServerSocket()
    // The socket is already bound and listening, so a client that connects during action waits in
    // the backlog.
    action(serverPort)
    // If no connection arrives within 30 seconds, Await throws a TimeoutException instead of
    // returning a Failure.
    TwoWayChannel(Await.result(serverSocket.runAsync, 30 seconds)).authenticateOrClose(token)
  }

}
