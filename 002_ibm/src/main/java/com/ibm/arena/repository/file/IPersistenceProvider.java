package com.ibm.arena.repository.file;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.repository.IRepository;
import com.ibm.arena.repository.IRepositoryItemID;
import com.ibm.arena.repository.RepositoryAttributeIndex;
import com.ibm.arena.repository.RepositoryException;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Interface which defines the methods needed to find and write POJOs to disk,
 * for subsequent retrieval.
 * 
 */
public interface IPersistenceProvider {

  /**
   * Initialises the presistence provider and links it to a specific repository
   * instance. The persistence provider can then query the repository for the
   * information required by the provider, in order to perform I/O operations
   * 
   * @param rep  Repository instance which is using this provider
   * @throws RepositoryException
   */
  void connect(IRepository rep) throws RepositoryException;

  /**
   * isEmpty tells the provider that no items remain, so it may delete its storage.
   */
  void disconnect(boolean isEmpty) throws RepositoryException;

  void storeIDs(ArrayList itemIDs) throws RepositoryException;

  /**
   * Returns null when nothing is persisted yet; the repository then starts with an empty list.
   */
  ArrayList loadIDs() throws RepositoryException;

  void removeIDs() throws RepositoryException;

  void storeAttributeIndex(RepositoryAttributeIndex index) throws RepositoryException;

  /**
   * Returns null when no index exists, which makes the repository rebuild it from the items.
   */
  RepositoryAttributeIndex loadAttributeIndex() throws RepositoryException;

  void removeAttributeIndex() throws RepositoryException;

  void storeItemAndAttributes(IRepositoryItemID id, Serializable object,
      AttributeList attributes) throws RepositoryException;

  /**
   * Returns null when the item is absent, otherwise an array with the object at 0 and its
   * attributes at 1.
   */
  Object[] loadItemAndAttributes(IRepositoryItemID id) throws RepositoryException;

  void removeItemAndAttributes(IRepositoryItemID id) throws RepositoryException;
}
