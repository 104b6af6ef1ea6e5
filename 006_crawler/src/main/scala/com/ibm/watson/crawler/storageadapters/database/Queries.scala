/*
 * Builds SQL statements as plain strings for a crawler's storage: a table mapping each URI to its
 * crawl XML, a ledger of states per URI, and a versions table. Most methods splice table names and
 * conditions straight into the text. insertIntoLedger instead leaves two ? placeholders for a
 * prepared statement. createUriXMLDataTable has to run before createLedger, because the ledger's
 * foreign key references that table.
 */
package com.ibm.watson.crawler.storageadapters.database

object Queries {

  // Doubles single quotes so a value can sit inside a quoted SQL literal
  private def escapeSql(value: String): String =
    // A null value is returned unchanged; for example, O'Brien becomes O''Brien.
    if (value == null) value else value.replace("'", "''")

  def insertIntoLedger(tableName: String): String = {
    // The placeholders bind in column order: first the uri_xml_id, then the state.
    s"INSERT INTO $tableName(${LedgerColumns.uri_xml_id}, ${LedgerColumns.state}) VALUES (?, ?)"
  }

  def insertIntoURI_TO_CRAWLURL(uri: String, crawlUrlXML: String): String = {
    s"INSERT INTO ${DatabaseGeneralConfig.uriXMLDataTable}(${URI_XML_DATAColumns.uri}, ${URI_XML_DATAColumns.crawlXML}) VALUES (\'${escapeSql(uri)}\', \'${escapeSql(crawlUrlXML)}\')"
  }

  def insertIntoVersions(tableName : String, system: String, migration_level : Int): String = {
    s"INSERT INTO $tableName(system, migration_level) VALUES (\'$system\', $migration_level)"
  }

  def deleteTableContent(table: String) : String = {
    s"TRUNCATE TABLE $table"
  }

  def deleteTableContentWithCascade(table: String) = {
    s"TRUNCATE TABLE $table CASCADE"
  }

  def dropTable(table : String): String = {
    s"DROP TABLE $table CASCADE CONSTRAINTS"
  }

  def dropIndex : String = {
    s"ALTER TABLE ${DatabaseGeneralConfig.uriXMLDataTable} DROP INDEX `ix_uri`"
  }

  def selectId(table: String, uri: String): String = {
    // Matches on uri, which the unique key ix_uri covers, so at most one id comes back.
    selectColumnWithCondition(table, List(URI_XML_DATAColumns.id), s"${URI_XML_DATAColumns.uri}=\'${escapeSql(uri)}\'")
  }

  def selectAllWithCondition(table: String, condition: String): String = {
    s"SELECT * FROM $table WHERE $condition"
  }

  def selectColumnWithCondition(table: String, columnNames: List[String], condition: String): String = {
    // Each column is aliased to its own name with the dots removed; for example, "T.state" becomes
    // "T.state Tstate", so the result labels of qualified columns have no dot.
    val columnsSelect = columnNames.map(column => List(column, column.replace(".", "")).mkString(" "))

    s"SELECT ${columnsSelect.mkString(", ")} FROM $table WHERE $condition"
  }

  def selectDistinctColumnWithCondition(table: String, columnNames: List[String], condition: String): String = {
    val columnsSelect = columnNames.map(column => List(column, column.replace(".", "")).mkString(" "))

    s"SELECT DISTINCT ${columnsSelect.mkString(", ")} FROM $table WHERE $condition"
  }

  def selectLastState(tableName: String): String = {
    // The self-join keeps a row T only when no row V for the same uri_xml_id has a larger id. With
    // ids 3 and 7 for one URI, row 3 pairs with 7 and is dropped, while row 7 finds no match and
    // is kept, giving the latest state.
    s""" (SELECT T.${LedgerColumns.uri_xml_id} ${LedgerColumns.uri_xml_id}, T.${LedgerColumns.state} STATE, T.ts ts
                            | FROM $tableName as T LEFT JOIN $tableName as V
                            | ON T.${LedgerColumns.uri_xml_id} = V.${LedgerColumns.uri_xml_id} and T.id < V.id
                            | WHERE v.id is NULL) ledger""".stripMargin
  }

  def selectLastIDCreated: String = {
    // LAST_INSERT_ID is scoped to the connection, so this must run on the connection that made the
    // insert.
    s"SELECT LAST_INSERT_ID() id"
  }

  def createLedger(tableName : String): String = {
    s"""CREATE TABLE IF NOT EXISTS $tableName
        |(id BIGINT NOT NULL AUTO_INCREMENT,
        | uri_xml_id BIGINT NOT NULL,
        | state INT NOT NULL,
        | ts TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
        | PRIMARY KEY (id),
        | CONSTRAINT FK_URI FOREIGN KEY (uri_xml_id) REFERENCES ${DatabaseGeneralConfig.uriXMLDataTable}(id)
        |        ON DELETE CASCADE ON UPDATE CASCADE
        |)
      """.stripMargin
  }

  def createUriXMLDataTable : String = {
    s"""CREATE TABLE IF NOT EXISTS ${DatabaseGeneralConfig.uriXMLDataTable}
        |(id BIGINT NOT NULL AUTO_INCREMENT,
        | uri VARCHAR NOT NULL,
        | crawlXML CLOB,
        | PRIMARY KEY (id),
        | UNIQUE KEY `ix_uri` (uri)
        |)
      """.stripMargin
  }

  def createVersions(tableName : String) : String = {
    s"""CREATE TABLE IF NOT EXISTS $tableName
       |(id BIGINT NOT NULL AUTO_INCREMENT,
       | system VARCHAR(100) NOT NULL,
       | migration_level INT NOT NULL,
       | ts TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
       | PRIMARY KEY(id)
       | )
     """.stripMargin
  }

  def countResults(table: String, condition: String): String = {
    s"SELECT count(*) as total FROM $table WHERE $condition"
  }

  /**
   * An empty table still succeeds with no rows; only a missing table makes it fail.
   */
  def tableExists(table: String): String = s"SELECT 1 FROM $table LIMIT 1"
}
