package com.ibm.watson.common;

import javax.naming.InvalidNameException;

/**
 * A directory path, as com.ibm.watson.sumit.summary.Path, whose calls throw no checked
 * exception: an unparsable name gives an IllegalArgumentException.
 */
public class Path {
  private final com.ibm.watson.sumit.summary.Path mPath;

  public Path(String aPathName) {
    try {
      mPath = new com.ibm.watson.sumit.summary.Path(aPathName);
    } catch (InvalidNameException e) {
      throw new IllegalArgumentException(aPathName, e);
    }
  }

  public Path(Path aPath) {
    try {
      mPath = new com.ibm.watson.sumit.summary.Path(aPath.mPath);
    } catch (InvalidNameException e) {
      throw new IllegalArgumentException(aPath.toString(), e);
    }
  }

  /** This path with aName added as its last part. */
  public String getPath(String aName) {
    try {
      return mPath.getPath(aName);
    } catch (InvalidNameException e) {
      throw new IllegalArgumentException(aName, e);
    }
  }

  public String toString() {
    return mPath.toString();
  }
}
