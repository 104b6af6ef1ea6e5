package com.ibm.arena.repository.file;

import com.ibm.arena.repository.AbstractRepository;
import com.ibm.arena.repository.RepositoryException;

import java.io.File;

/**
 * Base type on which FileSystem based repositories should build.
 * 
 */
public abstract class AbstractFileRepository extends AbstractRepository
    implements IFileRepository {

  private File path;

  protected String identifier;

  protected AbstractFileRepository(File path, String identifier, int flags) {
    // Any non-zero flags value is rejected, so subclasses must always pass 0.
    if (flags != 0) {
      throw new RuntimeException("flags must now be 0.");
    }

    // Rebuilt through its URI so the repository keeps its own File object, and the path must be
    // absolute for toURI to give a usable path.
    this.path = new File(path.toURI());
    this.identifier = identifier;
  }

  /**
   * Generates filenames
   * 
   * @param fileBaseName base name of the file, prefixed with the identifier
   * @return absolute file name inside the repository path
   */
  protected String getFileName(String fileBaseName) {
    // The identifier is prepended with no separator, e.g. identifier "rep" and base "ids" give
    // "repids".
    String fileName = this.identifier + fileBaseName;
    fileName = this.path.getAbsolutePath() + java.io.File.separator + fileName;
    return fileName;
  }

  /**
   * Returns the file path of the repository
   */
  public File getRepositoryPath() {
    return path;
  }

  /**
   * Returns the identifier given to this repository instance
   */
  public String getRepositoryIdentifier() {
    return identifier;
  }

  /**
   * Connects the repository, loading its persisted state on the first
   * connection.
   */
  public void connect() throws RepositoryException {

    // loadAtConnect runs only when not yet connected, so a repeated connect never reloads and
    // overwrites in-memory state.
    if (isConnected()) {
      super.connect();
    } else {
      super.connect();
      loadAtConnect();
    }
  }

  /**
   * Writes all pending repository updates to disk.<br>
   */
  public void disconnect() throws RepositoryException {
    // Flushing happens only while still connected, before the superclass marks the repository
    // disconnected.
    if (isConnected()) {
      flushAtDisconnect();
    }
    super.disconnect();
  }

  protected abstract void flushAtDisconnect() throws RepositoryException;

  protected abstract void loadAtConnect() throws RepositoryException;
}
