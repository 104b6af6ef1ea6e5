package com.ibm.arena.repository.file;

import java.io.File;

/**
 * Wraps a FiledItemRepository with locking support.
 * 
 */
public class SharedFiledItemRepository extends SharedFileRepository
    implements
    IFileRepository {

  /**
   * Create a new Shared FiledItem repository.
   * 
   * @param path
   *          directory to hold repository data
   * @param repID
   *          identifier for this repository.
   * @param useThreadLocking
   *          determines whether read/write locking should be used.
   * @param useProcessLocking
   *          determines whether a lockfile should be used.
   * @param cacheSize
   *          maximum number of objects to be kept in memory
   */
  public SharedFiledItemRepository(File path, String repID,
      boolean useThreadLocking, boolean useProcessLocking, int cacheSize) {
    // The inner repository is built with cache size 0, so it writes every change at once and
    // caching is left to this wrapper.
    super(new FiledItemRepository(path, repID, 0), useThreadLocking, useProcessLocking, cacheSize);
  }

}
