package com.ibm.watson.crawler.storageadapters.database

import scala.util.Try

import com.typesafe.config.Config

import net.ceedubs.ficus.Ficus.{ stringValueReader, toFicusConfig }

/**
 * This object is resposible load the data base config using the config file
 */
object DBStorageConfig {
  /**
   * Constructing a database config  object
   * @param  dbConfig  configuration for database storage
   * @return an object of DBStorageConfig with parameter taken from config file
   */
  def apply(dbConfig: Config): Try[DBStorageConfig] = {
    import DatabaseStorageConfigFields._
    // Any missing or non-string key fails the whole result at the first failing lookup, so all
    // seven keys are required and none has a default.
    for {
      // On the right side, driver still means the imported key name, because the bound value only
      // comes into scope afterwards.
      driver <- Try(dbConfig.as[String](driver))
      url <- Try(dbConfig.as[String](url))
      databaseName <- Try(dbConfig.as[String](databaseName))
      tableName <- Try(dbConfig.as[String](tableName))
      username <- Try(dbConfig.as[String](username))
      password <- Try(dbConfig.as[String](password))
      databaseLocation <- Try(dbConfig.as[String](databaseLocation))
    } yield {
      // Arguments are positional, so table_name fills ledgerTableName and database_location fills
      // locationOnDisk.
      new DBStorageConfig(driver, url, databaseName, tableName, username, password, databaseLocation)
    }
  }
}

/**
 * Database storage config class
 *
 * @constructor create a new database storage config with a dabase name, table name, and location on disk.
 */
case class DBStorageConfig(driver: String, url: String, databaseName: String, ledgerTableName: String,
                           username: String, password: String, locationOnDisk: String)

/**
 * Object for storage database config key names.
 */
object DatabaseStorageConfigFields {
  val driver = "driver"
  val url = "url"
  val databaseLocation = "database_location"
  val databaseName = "database_name"
  val tableName = "table_name"
  val username = "username"
  val password = "password"

}
/**
 * Object for database config.
 */
object DatabaseGeneralConfig {
  var locationOnDisk = "./storage/database/"
  val uriXMLDataTable = "URI_TO_CRAWLURL"
}

/**
 * Object for ledger table column's names.
 */
object LedgerColumns {
  val id = "id"
  val uri_xml_id = "uri_xml_id"
  val state = "state"
  val ts = "ts"
}

/**
 * Object for data table column's names (xml table).
 */
object URI_XML_DATAColumns {
  val id = "id"
  val uri = "uri"
  val crawlXML = "crawlXML"
}
