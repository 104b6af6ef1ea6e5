package com.ibm.watson.crawler.storageadapters.database
import java.sql.{ Connection, DriverManager, ResultSet, SQLException }

import com.ibm.watson.crawler.common.{ IndexableUriId, Logging, Translate }
import com.ibm.watson.crawler.common.exceptions.{ DatabaseConnectionAlreadyClosed, InvalidDatabaseConfiguration }
import com.ibm.watson.crawler.common.storagedatatype.EmptyString
import com.ibm.watson.crawler.configuration.MissingRequiredConfiguration
import com.ibm.watson.crawler.storageadapterinterface.CrawlUrlStorageState

import scala.util.Try

class StorageDatabaseConnection(connection: Connection, dbStorageConfig: DBStorageConfig) extends Logging {

  /**
   * Gives access to the singleton ledger table name
   */
  def ledgerTableName: String = dbStorageConfig.ledgerTableName

  /**
   * Gives access to the database connection object
   *
   * @return the database connection object
   */
  def dbConn: Connection = {
    if (connection.isClosed) {
      throw new DatabaseConnectionAlreadyClosed(new RuntimeException())
    } // else
    connection
  }

  /**
   * Close connection to datastore
   */
  def close(): Unit = connection.close()

  /**
   * Execute the provided query
   *
   * @param query
   *        The query to be executed
   * @return A result set from the execution of the query
   */
  def executeQuery(query: String): ResultSet = {
    val stmt = dbConn.createStatement()
    stmt.executeQuery(query)
  }

  /**
   * Constructs the state ledger based on the provided database storage configuration.
   * Also create the URI table where every uri given to the method getOrSetUriID has an identifier.
   * The createLedger method also creates a versioning table for the ledger to keep track of migration
   * corresponding to releases.
   *
   */
  def createLedger(): Unit = {
    Logger.trace("Create table in given database ...")
    if (dbStorageConfig.ledgerTableName.isEmpty) {
      throw new MissingRequiredConfiguration(DatabaseStorageConfigFields.tableName)
    }
    val stmt = dbConn.createStatement()
    val queryForUriTable = Queries.createUriXMLDataTable
    val queryForLedger = Queries.createLedger(dbStorageConfig.ledgerTableName)
    //Create the necessary tables as well as the ledger versioning table
    stmt.executeUpdate(queryForUriTable)
    stmt.executeUpdate(queryForLedger)
    checkVersionNumber(1) //1 is the current ledger version number
    Logger.trace(s"Table ${dbStorageConfig.ledgerTableName} was created in the " +
      s"${dbStorageConfig.databaseName} database with its associated ${DatabaseGeneralConfig.uriXMLDataTable} companion table.")
  }

  /**
   * Checks that the ledger version corresponds to the version required.
   * If not it adds a new row in the versioning table associated with the ledger.
   *
   * @param vs
   *        The version number to check against
   */
  def checkVersionNumber(vs: Int): Unit = {
    val stmt = dbConn.createStatement()
    //Add a versioning table to keep track of migrations based on releases
    val queryForVersioning: String = Queries.createVersions("VERSIONS")
    stmt.executeUpdate(queryForVersioning)
    val checkLastVersionQuery = Queries.selectColumnWithCondition(
      "VERSIONS", List("migration_level"),
      s"system = 'ledger' ORDER BY ts DESC"
    )

    val rst = stmt.executeQuery(checkLastVersionQuery)
    var lastVersion = 0
    if (rst.next()) {
      lastVersion = rst.getInt(1) //retrieve last version from DB if it exists
    }
    if (lastVersion < vs) { //If database exists and is not up-to-date or new table
      addNewVersion(vs)
    }
  }

  /**
   * Add a new version information in the database version table
   *
   * @param vs
   *        current version
   * @return the number of rows inserted
   */
  def addNewVersion(vs: Int): Int = {
    val stmt = dbConn.createStatement()
    val newVersionQuery: String = Queries.insertIntoVersions("VERSIONS", "ledger", vs)
    stmt.executeUpdate(newVersionQuery)
  }

  /**
   * Checks whether the table in the database configuration exists and has some history for possible resuming
   *
   * @return true if table exists and has rows, false otherwise
   */
  def ledgerExists: Boolean = {
    try {
      val count = getCountForCondition(ledgerTableName, "1=1")
      if (count == 0) {
        Logger info (t("There is no information in the database to be used in resume/refresh."))
        false
      } else true
    } catch {
      case ex: SQLException =>
        Logger info (mf(t("There is no database with information about previous run ({0})."), ex.toString))
        false
    }
  }

  /**
   * @todo
   *       Create a new database
   */
  def createDatabase(): Unit = ???

  /**
   * Delete the contents of the given table, including the cascade when the uri XML data table is passed as a parameter, case in which it first drops the index
   *
   * @param table
   *        The table to delete
   */
  def deleteTable(table: String): Try[Int] = {
    val stmt = dbConn.createStatement()
    var query = EmptyString
    if (table == DatabaseGeneralConfig.uriXMLDataTable) {
      val dropIxQuery = Queries.dropIndex
      stmt.executeUpdate(dropIxQuery)
      query = Queries.deleteTableContentWithCascade(table)
    } else {
      query = Queries.deleteTableContent(table)
    }
    Try(stmt.executeUpdate(query))
  }

  /**
   * Drop the ledger and the urls to crawl table with all the content
   *
   * @param table
   *        Name of the table to delete
   * @return the result of dropping the ledger table
   */
  def dropLedgerTables(table: String): Try[Int] = {
    val stmt = dbConn.createStatement()
    val compQuery = Queries.dropTable(DatabaseGeneralConfig.uriXMLDataTable)
    val ledgerQuery = Queries.dropTable(table)
    val dropIxQuery = Queries.dropIndex
    Try(stmt.executeUpdate(dropIxQuery))
    Try(stmt.executeUpdate(compQuery))
    Try(stmt.executeUpdate(ledgerQuery))
  }

  /**
   * Empty the contents of both the ledger table and companion table storing the crawlUrls
   *
   * @param ledger
   *        the table to delete
   */
  def emptyLedgerTables(ledger: String): Try[Int] = {
    val stmt = dbConn.createStatement()
    val queryLedger = Queries.deleteTableContent(ledger)
    val queryURI = Queries.deleteTableContentWithCascade(DatabaseGeneralConfig.uriXMLDataTable)
    Try(stmt.executeUpdate(queryLedger))
    Try(stmt.executeUpdate(queryURI))
  }

  /**
   * Attempts to retrieve from the uri XML data table the ID for the given uri
   *
   * @param uri
   *        The uri for which the ID is retrieved
   * @return The ID if the table contains the ID, None otherwise
   */

  def getIdForUri(uri: String): Option[Long] = {
    val query = Queries.selectColumnWithCondition(
      DatabaseGeneralConfig.uriXMLDataTable, List("id"), s"""uri = '${escapeSpecialCharacters(uri)}'"""
    )
    val stmt = dbConn.createStatement()
    try {
      val rs = stmt.executeQuery(query)
      while (rs.next()) {
        return Some(rs.getLong(URI_XML_DATAColumns.id))
      }
    } finally {
      stmt.close()
    }
    None
  }

  /**
   * Attempts to retrieve from the uri XML data table the URI for the given ID
   *
   * @param id
   *        The ID for which the URI is retrieved
   * @return The URI if the table contains the ID, None otherwise
   */
  def getUriForId(id: Long): Option[String] = {
    val query = Queries.selectColumnWithCondition(
      DatabaseGeneralConfig.uriXMLDataTable, List(URI_XML_DATAColumns.uri), s"${URI_XML_DATAColumns.id} = $id"
    )
    val stmt = dbConn.createStatement()
    try {
      val rs = stmt.executeQuery(query)
      while (rs.next()) {
        return Some(rs.getString(URI_XML_DATAColumns.uri))
      }
    } finally {
      stmt.close()
    }

    None
  }

  /**
   * Attempts to retrieve from the uri XML data table the ID for the given uri.
   * If the ID does not exists, attempts to create it.
   *
   * @param uriValues
   *        the parsed from the configuration file values that will be stored in the ledger as well as an XML file
   * @return the ID for the given uri if it exists, None otherwise
   */
  def getOrSetUriID(uriValues: CrawlUrlStorageState): Option[Long] = {
    val query = Queries.selectColumnWithCondition(DatabaseGeneralConfig.uriXMLDataTable,
      List(URI_XML_DATAColumns.id), s"${URI_XML_DATAColumns.uri}='${escapeSpecialCharacters(uriValues.uri.toString)}'")
    val stmt = dbConn.createStatement()
    try {
      val rs = stmt.executeQuery(query)
      while (rs.next()) {
        return Some(rs.getLong(URI_XML_DATAColumns.id))
      }
    } finally {
      stmt.close()
    }
    if (uriValues.crawlUrlXML.isEmpty) {
      None
    } else {
      //we need to create the id
      val uid = Some(createIDforAttribute(uriValues.uri.toString, uriValues.crawlUrlXML))
      Logger.trace(s"Create uid = $uid for ${uriValues.toString}")
      uid
    }
  }

  /**
   * Get all the values from a single column in the given table
   *
   * @param table
   *        The table from where to get the data
   * @param columnName
   *        The column for which to get the values
   *
   * @return ResultSet
   *         The list of values
   */
  def getValuesForColumn(table: String, columnName: String): ResultSet = {
    val query = Queries.selectColumnWithCondition(table, List(columnName), "1=1")
    val stmt = dbConn.createStatement()
    stmt.executeQuery(query)
  }

  /**
   * Get the distinct values from a set of columns in the given table that match the given condition
   *
   * @param table
   *        The table from where to get the data
   * @param columnNames
   *        The columns for which to get the values
   * @param condition
   *        The condition to be met for values in result ; format example: "column1='content'"
   *
   * @return ResultSet
   *         The list of values
   */
  def getDistinctValuesForColumnMatchingCondition(table: String, columnNames: List[String],
      condition: String): ResultSet = {
    val query = Queries.selectDistinctColumnWithCondition(table, columnNames, condition)
    val stmt = dbConn.createStatement()
    stmt.executeQuery(query)
  }

  /**
   * Get the values from a set of columns in the given table that match the given condition
   *
   * @param table
   *        The table from where to get the data
   * @param columnNames
   *        The columns for which to get the values
   * @param condition
   *        The condition to be met for values in result ; format example: "column1='content'"
   *
   * @return ResultSet
   *         The list of values
   */
  def getValuesForColumnMatchingCondition(table: String, columnNames: List[String],
      condition: String): ResultSet = {
    val query = Queries.selectColumnWithCondition(table, columnNames, condition)
    val stmt = dbConn.createStatement()
    stmt.executeQuery(query)
  }

  /**
   * Get the full rows from the given table that match the given condition
   *
   * @param table
   *        The table from where to get the data
   * @param condition
   *        The condition to be met for values in result ; for example: "column1='content'"
   *
   * @return ResultSet
   *         The set of rows to be returned
   */
  def getEverythingMatchingCondition(table: String, condition: String): ResultSet = {
    val query = Queries.selectAllWithCondition(table, condition)
    val stmt = dbConn.createStatement()
    stmt.executeQuery(query)
  }

  /**
   *
   * @param tableName
   *        The name of the table to check
   *
   * @return Boolean
   *         true if the table exists
   *         false otherwise
   */
  def tableExists(tableName: String): Boolean = {
    val stmt = dbConn.createStatement()
    val query = Queries.tableExists(tableName)
    Try(stmt.executeQuery(query)).isSuccess
  }

  /**
   * Get the count of the rows in he given table that meet the given condition
   *
   * @param table
   *        The table to check
   * @param condition
   *        The condition to be met for values to be counted ; for example: "column1='content'"
   *
   * @return Int
   *         The number of rows matchin gthe given condition
   */
  def getCountForCondition(table: String, condition: String): Int = {
    val query = Queries.countResults(table, condition)
    val stmt = dbConn.createStatement()
    var total = 0
    try {
      val rs = stmt.executeQuery(query)
      if (rs.next()) {
        total = rs.getInt("total")
      }
    } finally {
      stmt.close()
    }

    total
  }

  /**
   * Calculates the size of a ResultSet in number of rows returned
   * This is done by moving current cursor to the end in order to get the total number of rows in set
   *
   * @param rs
   *        The ResultSet object that is passed as input to be analyzed
   *
   * @return The number of rows in the ResultSet parameter
   */
  def getResultSetSize(rs: ResultSet): Int = {
    var total = 0
    while (rs.next()) {
      rs.last()
      total = rs.getRow()
    }

    total
  }

  /**
   * Get all the data in the table.
   *
   * @param table
   *        The table from where to get the data
   *
   * @return ResultSet
   *         The set of rows to be returned
   */
  def getAllValues(table: String): ResultSet = {
    val query = Queries.selectAllWithCondition(table, "1=1")
    val stmt = dbConn.createStatement()
    stmt.executeQuery(query)
  }

  /**
   * Add a row in the ledger for the given uri
   *
   * @param values
   *        the parsed from the configuration file values that will be stored in the ledger as well as an XML file
   * @return the number of rows updated in the update query, 0 if query is unsuccessful
   */
  def addLedgerRow(values: CrawlUrlStorageState): Int = {
    val uid: Long = getOrSetUriID(values).getOrElse(throw DatabaseIdNotCreated(values.uri))
    val query = Queries.insertIntoLedger(dbStorageConfig.ledgerTableName)
    val ps = dbConn.prepareStatement(query)
    try {
      ps.setLong(1, uid)
      ps.setInt(2, values.state.id)
      val rst = ps.executeUpdate()
      Logger.trace(s"Add into ledger state ${values.state.id} for ${values.uri.toString}. Update exit with code $rst.")
      rst
    } finally {
      ps.close()
    }
  }

  /**
   * Create an ID for the given attribute in the uri XML data table
   * in order to store the association id / uri in the table.
   * The method should be called only after it is ensured that the id
   * does not exist in the table. That can be done by checking in the ledger,
   * or by checking the uris to crawl table.
   *
   * @param attribute
   *        the URI for which the ID will be created
   *        crawlUrlXml
   *        the attribute corresponding to the crawlURL XML content that would be stored in the uri XML data table
   *
   * @return the id corresponding to the uri
   */
  def createIDforAttribute(attribute: String, crawlUrlXml: String): Long = {
    // Queries doubles the quotes itself, so only & is escaped here.
    val insertQuery = Queries.insertIntoURI_TO_CRAWLURL(escapeAnd(attribute), crawlUrlXml)
    val insertStmt = dbConn.createStatement()
    val update = try insertStmt.executeUpdate(insertQuery) finally insertStmt.close()
    if (update <= 0) {
      throw new DatabaseIdNotCreated(IndexableUriId(escapeSpecialCharacters(attribute)))
    }

    val lastId = retrieveId(DatabaseGeneralConfig.uriXMLDataTable, escapeAnd(attribute))
      .getOrElse(throw DatabaseLastIdNotFoundException(DatabaseGeneralConfig.uriXMLDataTable))
    Logger.trace(s"Last ID created in the ${DatabaseGeneralConfig.uriXMLDataTable} " +
      s"should be $lastId")
    lastId
  }

  /**
   * Retrieves the ID associated with the given uri from the table
   *
   * @param tableName
   *        the name of the table where to look up the value
   * @param uri
   *        the URI for which we retrieve the ID
   *
   * @return Option[Long]
   *         the id corresponding to the uri if it exists, None otherwise
   */
  def retrieveId(tableName: String, uri: String): Option[Long] = {
    val lastIdQuery = Queries.selectId(tableName, uri)
    val stmt = dbConn.createStatement()
    try {
      val lastId = stmt.executeQuery(lastIdQuery)
      while (lastId.next()) {
        return Some(lastId.getLong(1))
      }
    } finally {
      stmt.close()
    }
    None
  }

  /**
   * Escapes special characters in URIs before storing them in the DB, mainly & and '
   * @param uri
   *        the URI to escape
   *
   * @return the escaped URI
   */
  private def escapeSpecialCharacters(uri: String): String = escapeAnd(escapeQuote(uri))

  /**
   * Does the actual escaping of & in the URIs.
   *
   * @param uri
   *        the URI to check to escape & character
   *
   * @return the escaped URI
   */
  private def escapeAnd(uri: String): String = {
    if (!uri.toString.contains("&amp;")) uri.replace("&", "&amp;") else uri
  }

  /**
   * DB needs double quotes to escape single quotes inside fields. Use this function to escape input strings.
   *
   * @param strg
   *        String to be checked for single quote.
   */
  private def escapeQuote(strg: String): String = {
    strg.replace("\'", "\'\'")
  }

}

object StorageDatabaseConnection {

  def connectToDatabase(dbStorageConfig: DBStorageConfig): Connection = {
    //connect to jdbc driver
    try {
      dbStorageConfig.driver match {
        case "" => throw DatabaseDriverNotProvided
        case driver => Class.forName(driver)
      }
    } catch {
      case ex: ClassNotFoundException => throw DatabaseDriverNotFound(dbStorageConfig.driver, ex)
      case t: Throwable => throw new RuntimeException(t)
    }

    //connect to database
    val listOfUrlComponents = List(dbStorageConfig.url, dbStorageConfig.locationOnDisk, dbStorageConfig.databaseName, ";DB_CLOSE_ON_EXIT=FALSE")
    for (elem <- listOfUrlComponents) {
      if (elem isEmpty) {
        throw new MissingRequiredConfiguration(s"${DatabaseStorageConfigFields.url}, ${DatabaseStorageConfigFields.databaseLocation} or ${DatabaseStorageConfigFields.databaseName}")
      }
    }
    val urlToDB = listOfUrlComponents mkString ""

    try {
      DriverManager.getConnection(urlToDB, //don't log this!
        dbStorageConfig.username,
        dbStorageConfig.password)
    } catch {
      case ex: SQLException =>
        if (dbStorageConfig.username.isEmpty) {
          throw new MissingRequiredConfiguration(DatabaseStorageConfigFields.username)
        }
        if (dbStorageConfig.password.isEmpty) {
          throw new MissingRequiredConfiguration(DatabaseStorageConfigFields.password)
        }
        throw ex //if for some other reason than missing username/password it fails
      case t: Throwable => throw new InvalidDatabaseConfiguration(t)
    }
  }

  /**
   * Auxiliary constructor for the class that attempts the database connection on its own
   *
   * @param dbStorageConfig
   *        the database configuration for the storage in database option
   */
  def apply(dbStorageConfig: DBStorageConfig): StorageDatabaseConnection = {
    val connection = connectToDatabase(dbStorageConfig)
    new StorageDatabaseConnection(connection, dbStorageConfig)
  }

}

/**
 * Jdbc database driver was not found exception.
 *
 * @param driverClass
 *        the driver class that couldn't be resolved
 * @param cause
 *        the underlying exception preventing this to resolve the jdbc driver
 */
case class DatabaseDriverNotFound(driverClass: String, cause: Throwable) extends RuntimeException(cause) with Translate {
  override def getLocalizedMessage() = {
    mf(t("The JDBC database driver class [{0}] was unable to be loaded. Make sure that you have the correct driver in the database storage configuration file."), driverClass)
  }
}

case object DatabaseDriverNotProvided extends RuntimeException with Translate {
  override def getLocalizedMessage() = {
    t("The JDBC database driver was not provided. Make sure that you provide a driver in the discovery storage configuration file.")
  }
}

case class DatabaseIdNotCreated(uri: IndexableUriId) extends RuntimeException with Translate {
  override def getLocalizedMessage() = {
    mf(t(s"An id was not created for the uri = $uri"))
  }
}

case class DatabaseLastIdNotFoundException(tableName: String) extends RuntimeException with Translate {
  override def getLocalizedMessage() = {
    mf(t(s"The last ID in the table $tableName cannot be retrieved."))
  }
}
