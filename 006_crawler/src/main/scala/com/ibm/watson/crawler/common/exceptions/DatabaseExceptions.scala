package com.ibm.watson.crawler.common.exceptions

import java.sql.SQLException

import com.ibm.watson.crawler.common.Logging

/**
  * Attempt to close database connection, but the connection handler is missing
  *
  * @param throwable Throwable exception passed by the caller
  */
class DatabaseConnectionAlreadyClosed(throwable: Throwable)
  extends RuntimeException(throwable) with Logging {

  /**
   * The message is fixed and ignores the wrapped throwable; its details stay reachable through
   * getCause.
   */
  override def getMessage: String = t("Cannot find a connection to close.")

}

/**
  * Invalid configuration for the persistence database.
  *
  * @param throwable Throwable exception passed by the caller
  */
class InvalidDatabaseConfiguration(throwable: Throwable)
  extends RuntimeException(throwable)

/**
  * An SQL query on the database did not run properly.
  *
  * @param reason the message to be passed along
  */
class SQLQueryFailed(reason: String) extends SQLException(reason)

/**
  * The data has no values in DB or the values have expired
  *
  * @param reason the message to be passed along
  */
class DataNotFoundException(reason: String) extends SQLException(reason)

/**
  * An attempt to commit to the database did not run properly.
  *
  * @param throwable the throwable from the failed commit
  */
class CommitTransactionException(throwable: Throwable)
  extends SQLException(throwable)
