package com.ibm.arena.repository.file;

import java.io.File;

/**
 * Filesystem based Repository which stores and retrieves items as strings.
 * 
 */
public class FiledTextItemRepository extends FiledItemRepository
    implements
    IFileRepository {

  /**
   * Create a new repository object.
   * 
   * @param path directory to contain the repository
   * @param identifier used to identify this instance of the repository
   */
  public FiledTextItemRepository(File path, String identifier) {
    // Defaults to a cache of 100 items.
    this(path, identifier, 100);
  }

  public FiledTextItemRepository(File path, String identifier, int maxCacheSize) {
    // Uses TextualPersistenceProvider, so items are stored as text rather than through the default
    // provider.
    super(path, identifier, maxCacheSize, new TextualPersistenceProvider());
  }
}
