/*
 * Picks and builds the persistence adapter from the storage section of the global configuration.
 * The section's "config" string is mapped through StorageTypes to a storage type. That type
 * decides which sub-section is read and which adapter is built. The database path also validates
 * its sub-section and opens a connection before building its adapter. A missing storage section or
 * an unknown type string ends in an exception rather than a default adapter.
 */
package com.ibm.watson.crawler.storageadapterinterface

import net.ceedubs.ficus.Ficus._
import com.typesafe.config.Config
import com.ibm.watson.crawler.common.IndexableUriId
import com.ibm.watson.crawler.common.Logging
import com.ibm.watson.crawler.common.storagedatatype.EmptyString
import com.ibm.watson.crawler.configuration.GlobalConfig
import com.ibm.watson.crawler.configuration.GlobalConfigProperties
import com.ibm.watson.crawler.common.exceptions.InvalidDatabaseConfiguration
import com.ibm.watson.crawler.storageadapters.database.DBStorageConfig
import com.ibm.watson.crawler.common.exceptions.MissingConfigurationSection
import com.ibm.watson.crawler.configuration.MissingRequiredConfiguration
import com.ibm.watson.crawler.storageadapters.database.StorageDatabaseConnection
import com.ibm.watson.crawler.storageadapters.{DatabasePersistAdapter, FilePersistAdapter, InMemoryPersistAdapter}

/**
 * The factory pattern is used to return a concrete instance of the persist state adapter that should be used.
 */

object StorageTypeFactory {

  /** Returns the concrete PersistAdapter based on the given configuration */
  def apply(globalConfig: GlobalConfig): PersistState = {

    val storageConfig = globalConfig.storageAdapter.getOrElse(
      throw new MissingConfigurationSection(GlobalConfigProperties.StorageAdapter))
    val storageType = getStorageType(storageConfig)

    storageType match {
      case StorageTypes.DBStorage => {
        // getAs of an Option type yields a nested option; getOrElse(None) flattens it so that both
        // cases end up as one empty check below.
        val dbConfig = storageConfig.getAs[Option[Config]]("storage_in_db").getOrElse(None)
        if (dbConfig.isEmpty) {
          throw new MissingRequiredConfiguration("storage_in_db")
        } else {
          val triedConfig = DBStorageConfig(dbConfig.get)
          // DBStorageConfig returns a Try; its failure cause is wrapped so the caller sees why the
          // database settings were rejected.
          if (triedConfig.isFailure) {
            /* The db configuration is invalid */
            throw new InvalidDatabaseConfiguration(triedConfig.failed.get)
          } else {
            // The connection is opened only after the configuration has been validated.
            val dbConnection = StorageDatabaseConnection(triedConfig.get)
            new DatabasePersistAdapter(dbConnection)
          }
        }
      }
      // Unlike the database path, the file and memory adapters receive an Option[Config] that is
      // passed on without checking whether it is present.
      case StorageTypes.FileStorage => new FilePersistAdapter(storageConfig.getAs[Config]("storage_in_file"))
      case StorageTypes.MemoryStorage => new InMemoryPersistAdapter(storageConfig.getAs[Config]("storage_in_memory"))
    }
  }

  /** Returns the corresponding StorageType if the given string is valid */
  def getStorageType(storageConfig: Config): StorageTypes.StorageType =
    {
      // For example, config = "storage_in_file" resolves to FileStorage.
      val storageType = storageConfig.as[String]("config")
      val typeResolved = StorageTypes.resolve(storageType)
      typeResolved
    }

}

/**
 * CrawlUrlStorageState is used to move a state and the corresponding CrawlUrlXML around.
 */
case class CrawlUrlStorageState(uri: IndexableUriId, state: CrawlingState.Value, var crawlUrlXML: String = EmptyString)

object StorageTypes {
  /**
   * Because the trait is sealed, the match in apply can be checked for covering every case.
   */
  sealed trait StorageType
  case object DBStorage extends StorageType
  case object FileStorage extends StorageType
  case object MemoryStorage extends StorageType

  /**
   * The keys double as the sub-section names read in apply, so one string both selects the type
   * and names its settings.
   */
  val mapping = Map(
    "storage_in_db" -> DBStorage,
    "storage_in_file" -> FileStorage,
    "storage_in_memory" -> MemoryStorage)

  def resolve(value: String): StorageType = {
    // The lookup is case sensitive, so "Storage_In_Db" throws just as any unlisted string does.
    mapping.getOrElse(value, throw new InvalidStorageTypeException(value))
  }

  class InvalidStorageTypeException(val typeString: String) extends RuntimeException with Logging {
    /**
     * The offending string fills placeholder {0} of the translated message.
     */
    override def getMessage() = mf(t("The storage type option [{0}] does not correspond to a known storage type."), typeString)
  }
}
