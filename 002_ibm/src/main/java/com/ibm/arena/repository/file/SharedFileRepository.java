package com.ibm.arena.repository.file;

import com.ibm.arena.repository.AbstractSharedRepositoryProxy;

import java.io.File;

/**
 * Provides a management wrapper around file based repositories.
 * 
 */
public class SharedFileRepository extends AbstractSharedRepositoryProxy
    implements
    IFileRepository {

  /**
   * Create a new SharedFileRepository.
   * 
   * @param repository
   *          repository to add threading support to.
   */
  public SharedFileRepository(IFileRepository repository, boolean useThreadLocking,
      boolean useProcessLocking, int cacheSize) {
    // With process locking on, the lock file lives in the repository directory; without it no lock
    // file is used.
    super(repository, useThreadLocking, useProcessLocking ? new File(repository.getRepositoryPath()
        .getAbsolutePath()
        + File.separator + "process.lck") : null, cacheSize);
  }

  public String getRepositoryIdentifier() {
    // The cast holds because the constructor accepts only an IFileRepository.
    return ((IFileRepository) proxiedRepository).getRepositoryIdentifier();
  }

  public File getRepositoryPath() {
    return ((IFileRepository) proxiedRepository).getRepositoryPath();
  }
}
