package com.ibm.arena.repository.file;

import com.ibm.arena.repository.IRepository;

import java.io.File;

/**
 * Interface for all file system based repositories
 */
public interface IFileRepository extends IRepository {

  /**
   * The directory that holds this repository's files.
   */
  public abstract File getRepositoryPath();

  public abstract String getRepositoryIdentifier();
}
