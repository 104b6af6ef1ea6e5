package com.ibm.watson.crawler.discoveryserviceoutputadapter.database

import java.sql.{ResultSet, SQLException, Statement}

import com.ibm.watson.crawler.common.{Logging, IndexableHashId, IndexableUriId, Translate}
import com.ibm.watson.crawler.common.exceptions.{
  CommitTransactionException,
  DatabaseConnectionAlreadyClosed
}

import scala.util.Try

/**
 * This URI tracking storage creates and manages the relation between URIs and
 * the hash values of their document content.
 *
 * The connection is opened through JDBC with the following configurations:
 *   - driver : the JDBC driver class
 *   - url : jdbc:h2:file:
 *   - databaseName : the name of the database file (without extension)
 *   - tableName : the name of the URI tracking table in the database file.
 *                 Remember that a database can contain multiple tables
 *   - username : the name of the user authorized to read or write from this database
 *                If none is available, any arbitrary string where username is not
 *                provided
 *   - password : similarly to username. If none is available, any arbitrary string
 *
 * @note There is an option named `forceCreate` while creating a table, which
 *       drops an existing table of the same name first.
 */
object UriToHashConnection  {
  private def connectToDatabase(
    uriToHashConfig : UriToHashConfig
  ) : java.sql.Connection = {
    try {
      Class.forName(uriToHashConfig.driver)
    } catch {
      case ex : ClassNotFoundException =>
        throw DatabaseDriverNotFound(uriToHashConfig.driver, ex)
      case t : Throwable => throw new RuntimeException(t)
    }

    // Establish connection to the database
    val urlToDB : String = List(
      uriToHashConfig.url,
      uriToHashConfig.locationOnDisk,
      uriToHashConfig.databaseName
    ).mkString("") + ";DB_CLOSE_ON_EXIT=FALSE"

    java.sql.DriverManager.getConnection(
      urlToDB, uriToHashConfig.username, uriToHashConfig.password)
  }

  def apply(uri_to_hash_Config: UriToHashConfig): UriToHashConnection = {
    val connection = connectToDatabase(uri_to_hash_Config)
    new UriToHashConnection(connection,uri_to_hash_Config)
  }
}

class UriToHashConnection(
  connection : java.sql.Connection,
  private[this] val uri_to_hash_Config : UriToHashConfig
) extends Logging {
    private[database] def uriDBConn : java.sql.Connection = {
      if(connection.isClosed)
        throw new DatabaseConnectionAlreadyClosed(new RuntimeException)
      connection
    }

    /**
     * Create a table where we want to store relations between URIs and the
     * hash values of their document content
     *
     * @param tableName the name of the table
     * @param forceCreate force the creation of the new table. By setting
     *                    this value to true, an existing table with the same
     *                    name will be deleted and replaced by a new empty table
     */
    def createUriToHashTable(
        tableName : String,
        forceCreate : Boolean) : Unit = {
      Logger.trace("Create table in given database ...")

      if (forceCreate && tableExists(tableName)) {
        dropUriToHashTable(tableName)
      }

        val stmt : Statement = uriDBConn.createStatement()
        val query : String = UriToHashQueries.createTable(tableName)
        try stmt.executeUpdate(query) finally stmt.close()
    }

  /**
   * Drop an existing UriToHash table
   *
   * @param table : the name of the table
   * @return
   */
    def dropUriToHashTable(
        table : String) : Try[Int] = {
      val stmt : Statement = uriDBConn.createStatement()
      val query : String = UriToHashQueries.dropTable(table)
      Try(try stmt.executeUpdate(query) finally stmt.close())
    }

    /**
     * Check if the UriToHash table exists
     *
     * @param tableName : the name of the table
     * @return
     */
    def tableExists(
        tableName : String) : Boolean = {
      val stmt : Statement = uriDBConn.createStatement()
      val query : String = UriToHashQueries.tableExists(tableName)
      Try(try stmt.executeQuery(query) finally stmt.close()) match {
        case scala.util.Success(value) => true
        case scala.util.Failure(exception) => false
      }
    }

    /**
     * Check if a URI has already been saved or not
     *
     * @param tableName the name of the table where the database is stored
     * @param uri the URI that we want to check
     * @return
     */
    def uriExists(
        tableName : String,
        uri : IndexableUriId) : Boolean = {
      var exists : Boolean = false
        val stmt : Statement = uriDBConn.createStatement()
        try {
        val query : String = UriToHashQueries.uriExists(tableName, uri)
        val rslt : ResultSet = stmt.executeQuery(query)

        while (rslt.next) {
          if (rslt.getInt(1) > 0) {
            exists = true
          }
        }
        } finally stmt.close()
        exists
    }

    /**
     * Add a new couple of URI and a hash to the table. The URI must not exist
     * already.
     *
     * It means that the function `uriExists` returns `false`.
     *
     * @param tableName the name of the table where the hash is stored
     * @param uri the URI that we want to check
     */
    def addUriToHash(
        tableName : String,
        uri : IndexableUriId,
        hash : IndexableHashId) : Try[Int] = {
        val query : String = UriToHashQueries.insertUriToHash(tableName)
        val ps : java.sql.PreparedStatement  = uriDBConn.prepareStatement(query)
        ps.setString(1, uri.toString)
        ps.setString(2, hash.toString)

      Try(try ps.executeUpdate() finally ps.close())
    }

    /**
     * In case the user had disabled the auto-commit feature, the user has the
     * option to do commit manually.
     *
     * Any failure of the commit is rethrown as a CommitTransactionException.
     */
    def commitModification() : Unit = {
      try {
        Logger.trace("Commit all the modifications on the URI tracking table.")
        uriDBConn.commit
      } catch {
        case ex : SQLException =>
          Logger.trace("An SQLException was intercepted before the final " +
            "commit of transactions on URI tracking table: " +
            ex.toString
          )
          throw new CommitTransactionException(ex)
        case ex : Throwable =>
          Logger.trace("Cannot run a final commit on the URI tracking table." +
            " Something went wrong: " + ex.toString
          )
          throw new CommitTransactionException(ex)
      }
    }

    /**
     * Close connection to database. An already closed connection is only
     * reported as a warning.
     */
    def closeConnection() : Unit = {
      try {
        uriDBConn.close
      } catch {
        case ex : DatabaseConnectionAlreadyClosed =>
          Logger.warn(t("Cannot close the database of the URI tracking table " +
            "because it is already closed."))
        case ex : SQLException =>
          Logger.error(mf(t("An SQL error was thrown while trying to close " +
                  "the database of the URI tracking table: {0} "),
                ex.toString))
          throw ex
        case ex : Throwable =>
          Logger.error(mf(t("There was an error while closing the database of" +
                  " the URI tracking table: {0}."), ex.toString))
          throw ex
      }
    }
}

case class UriToHashConfig(
  driver : String = "org.h2.Driver",
  url : String = "jdbc:h2:file:",
  databaseName : String = "ConversionDB",
  tableName : String = "URI_TO_HASH",
  username : String = "user_auth_name",
  password : String = "pass_for_user",
  locationOnDisk : String = "./discovery/database/"
)

case class DatabaseDriverNotFound(driverClass : String, cause : Throwable)
  extends RuntimeException(cause) with Translate {
  override def getLocalizedMessage() : String =
    mf(t("The JDBC database driver class [{0}] was unable to be loaded. Make sure that you have the correct driver in the url tracking storage configuration file."),
      driverClass)
}
