/*
 * Builds SQL strings for a table mapping each URI to a hash, splicing the table name in with
 * format; insertUriToHash leaves two placeholders to bind as uri then hash.
 */
package com.ibm.watson.crawler
package discoveryserviceoutputadapter
package database

import com.ibm.watson.crawler.common.IndexableUriId

object UriToHashQueries {
  /**
   * uri is the primary key, so inserting a URI already present fails.
   */
  def createTable(tableName: String): String = """CREATE TABLE IF NOT EXISTS %s
        |(uri VARCHAR NOT NULL,
        | hash VARCHAR(255) NOT NULL,
        | PRIMARY KEY (uri)
        |)
      """.format(tableName).stripMargin('|')

  def dropTable(table: String): String = """DROP TABLE %s CASCADE CONSTRAINTS""".format(table)

  def tableExists(table: String): String = """SELECT 1 FROM %s LIMIT 1""".format(table)

  // single quotes in the value are doubled so it cannot leave the SQL string literal
  def uriExists(table: String, uri: IndexableUriId): String = """SELECT count(*) FROM %s WHERE uri ='%s'""".format(table, uri.toString.replace("'", "''"))

  def insertUriToHash(table: String): String = """INSERT INTO %s(uri, hash) VALUES (?, ?)""".format(table)

}
