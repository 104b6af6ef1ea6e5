package com.ibm.watson.pml.repository.gaiandb;

/**
 * Property prefixes that select which JDBC configuration each side of a dual repository uses.
 */
class GaianDB {
  public static final String GDB_PROPERTIES_PREFIX = "gaiandb.read";         // Gaiandb properties prefix
  public static final String LOCAL_PROPERTIES_PREFIX = "gaiandb.write";      // Local PML properties prefix
}
