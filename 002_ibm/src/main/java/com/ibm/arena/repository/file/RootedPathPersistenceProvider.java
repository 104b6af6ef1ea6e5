package com.ibm.arena.repository.file;

import com.ibm.arena.repository.IRepository;
import com.ibm.arena.repository.RepositoryException;

import java.io.File;

/**
 * Provides a basic implemetation of an persistence provider, by providing a
 * file system path into which to write individual items.
 * 
 */
public abstract class RootedPathPersistenceProvider implements IPersistenceProvider {

  /**
   * Path of repository which this persistence provider is using to store its
   * data.
   */
  protected File path = null;

  /**
   * Set by connect; null until then, so paths cannot be resolved before connecting.
   */
  protected IFileRepository fileRepository = null;

  public RootedPathPersistenceProvider() {
    super();
  }

  /**
   * Provides the persistence provider with a reference to the repository
   * instance which is using it in order that the provider can locate the
   * correct data storage directory and backing files.
   * 
   * @param rep
   *          Repository instnace which is using this provider as its persistence
   *          mechnism
   * @throws RepositoryException
   *           If the instance supplied is not an IFileRepository.
   */
  public void connect(IRepository rep) throws RepositoryException {
    // Only file repositories can supply a directory to store data in.
    if (!(rep instanceof IFileRepository)) {
      throw new RepositoryException(getClass().getName()
          +
          " must be connected with an IFileRepository instance, but "
          +
          rep.getClass().getName()
          +
          " was given.");
    }
    this.fileRepository = (IFileRepository) rep;
    path = this.fileRepository.getRepositoryPath();
    // Failure is not reported; an existing directory is left alone.
    path.mkdir();
  }

  /**
   * Cleans up any file system state.
   * 
   * @param isEmpty
   *          Indicates whether the repository associated with this provider
   *          holds no items; if so, its directory is deleted.
   * @throws RepositoryException
   */
  public void disconnect(boolean isEmpty) throws RepositoryException {
    if (isEmpty) {
      // File.delete removes only an empty directory, so any leftover files keep it in place.
      path.delete();
    }
  }
}
