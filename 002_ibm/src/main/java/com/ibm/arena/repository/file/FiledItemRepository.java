package com.ibm.arena.repository.file;

import com.ibm.arena.common.ArenaException;
import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.common.cache.IEvictionListener;
import com.ibm.arena.common.cache.INotifyingCache;
import com.ibm.arena.common.cache.SoftNotifyingCache;
import com.ibm.arena.repository.IRepositoryItemID;
import com.ibm.arena.repository.RepositoryAttributeIndex;
import com.ibm.arena.repository.RepositoryException;
import com.ibm.arena.repository.internal.InMemRepositoryItem;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * File system based repository<br>
 * 
 * This class expects the file system to have a direct representation of a
 * repository. The file system folder MUST only reflect a single repository AND
 * MUST NOT contain any other files.
 * 
 * Items are written to disk through a persistence provider. New items are
 * stored immediately; modified cached items, the ID list and the attribute
 * index are flushed to disk by the <code>disconnect</code> call.
 * 
 */
public class FiledItemRepository extends AbstractFileRepository implements
    IFileRepository {

  // References to items in the repository based on their IDs
  ArrayList itemIDs = new ArrayList();

  // List of IDS which are no longer in use by the repository and which should
  // be deleted at disconnect
  ArrayList pendingIDRemoves = null;

  // Attribute based index.
  protected RepositoryAttributeIndex index = new RepositoryAttributeIndex();

  // SoftCache of IDs which have been most recently accessed
  protected INotifyingCache itemCache;

  // the provider used to store items on disk
  protected IPersistenceProvider persistenceProvider;

  /**
   * Set whenever itemIDs changes; flushAtDisconnect writes the ID list only while this is true.
   */
  transient boolean idsAreDirty = false;

  /**
   * Set whenever the attribute index changes; flushAtDisconnect writes the index only while this
   * is true.
   */
  transient boolean indexIsDirty = false;

  File modificationTimeFile = null;

  /**
   * Wall-clock nanoseconds minus System.nanoTime(), fixed when the class loads. The timestamp file
   * holds wall-clock milliseconds; times are handed out on the System.nanoTime scale that the
   * other repositories (memory, JDBC) use, so callers that switch repositories compare like with
   * like.
   */
  static final long NANO_OFFSET = System.currentTimeMillis() * 1000000L - System.nanoTime();

  /**
   * System.nanoTime() of the last change, used only when there is no timestamp
   * file.
   */
  long modificationTime = System.nanoTime(); /*
                                              * default implementation, if no
                                              * internal file exists
                                              */

  /**
   * 
   * Initialises a new repository
   * 
   * @param path directory to contain the repository
   * @param identifier used to identify this instance of the repository
   */
  public FiledItemRepository(File path, String identifier) {
    this(path, identifier, 100);
  }

  /**
   * Initialises a new repository
   * 
   * @param path directory to contain the repository
   * @param identifier used to identify this instance of the repository
   * @param maxCachedItems maximum number of objects to be stored in memory
   */
  public FiledItemRepository(File path, String identifier, int maxCachedItems) {

    // A cache size of 0 turns caching off: itemCache stays null and every change is written to
    // disk at once.
    this(path,
        identifier,
        (maxCachedItems == 0 ? null : new SoftNotifyingCache(maxCachedItems)),
        null);
  }

  /**
   * Initialises a new repository
   * 
   * @param path
   *          directory to contain the repository
   * @param identifier
   *          used to identify this instance of the repository
   * @param maxCachedItems
   *          maximum number of objects to be stored in memory
   * @param persistence
   *          persistence provider which deals with persisting and retrieve items
   *          from disk
   */
  protected FiledItemRepository(File path, String identifier, int maxCachedItems,
      IPersistenceProvider persistence) {
    this(path,
        identifier,
        (maxCachedItems == 0 ? null : new SoftNotifyingCache(maxCachedItems)),
        persistence);
  }

  /**
   * Initialises a new repository
   * 
   * @param path
   *          directory to contain the repository
   * @param identifier
   *          used to identify this instance of the repository
   * @param cache
   *          cache implementation used to cache items
   * @param persistence
   *          persistence provider which deals with persisting and retrieve items
   *          from disk
   */
  protected FiledItemRepository(File path, String identifier, INotifyingCache cache,
      IPersistenceProvider persistence) {
    // Flags must be 0, as the superclass rejects anything else.
    super(path, identifier, 0);
    itemCache = cache;
    if (persistence == null) {
      // With no provider given, items are stored through SimpleFilePersistenceProvider.
      persistence = new SimpleFilePersistenceProvider();
    }
    this.persistenceProvider = persistence;
    // The timestamp file sits inside the identifier subdirectory returned by the overridden
    // getRepositoryPath.
    String fname = getRepositoryPath().getAbsolutePath()
        + File.separator + "timestamp";
    modificationTimeFile = new File(fname);
  }

  protected String getRepositoryDir() {
    return getRepositoryPath().getAbsolutePath();
  }

  @Override
  public File getRepositoryPath() {
    // Appends the identifier as a subdirectory, e.g. base "/data" and identifier "rep" give
    // "/data/rep"; the provider stores files there.
    String s = super.getRepositoryPath().getAbsolutePath()
        + File.separator + getRepositoryIdentifier();
    return new File(s);
  }

  /**
   * Disconnects the repository.<br>
   * Any changes made are persisted. If no items are stored in the repository, the
   * directory will be deleted.
   */
  public void disconnect() throws RepositoryException {

    // Taken before disconnecting because localReset below empties itemIDs, which would always
    // report zero.
    boolean isEmpty = itemCount() == 0;

    super.disconnect();
    // Clears memory after the flush so a later connect reloads from disk.
    localReset();

    if (isEmpty && modificationTimeFile != null) {
      modificationTimeFile.delete();
    }
    // Called last so the provider can delete the directory only after the timestamp file inside it
    // is gone.
    persistenceProvider.disconnect(isEmpty);
  }

  /**
   * Initialises this repository.
   */
  public void connect() throws RepositoryException {
    // The provider must know its directory before super.connect triggers loadAtConnect, which
    // reads through it.
    persistenceProvider.connect(this);
    super.connect();
  }

  /**
   * Adds an eviction listener to the internal cache
   * 
   * @param l listener to add
   */
  public void addEvictionListener(IEvictionListener l) {
    if (itemCache != null) {
      itemCache.addEvictionListener(l);
    }
  }

  /**
   * Indicates to the underryling persistence provioder that this repository
   * should load all required information
   */
  protected void loadAtConnect() throws RepositoryException {
    loadIDs();
    // Loaded after the IDs because a missing index is rebuilt from the loaded ID list.
    loadAttributeIndex();
  }

  /**
   * Removes all items from the repository
   */
  public void clear() throws RepositoryException {
    super.clear();
    localReset();
    setModificationTime();
  }

  /**
   * Resets all in-memory data structures
   * 
   * @throws RepositoryException
   */
  private void localReset() throws RepositoryException {
    // Marked dirty so that a following flush rewrites or removes the now-empty persisted state.
    indexIsDirty = true;
    index.clear();

    itemIDs.clear();
    idsAreDirty = true;

    if (itemCache != null) {
      itemCache.clear();
    }
  }

  /**
   * loads the item IDs from the file
   * 
   * @throws RepositoryException
   */
  private void loadIDs() throws RepositoryException {
    itemIDs = persistenceProvider.loadIDs();

    // connect can be called even if there is no current
    // disk representation. In this case, just create an
    // empty list
    if (itemIDs == null) {
      // A null result means nothing is persisted yet, so the repository starts empty.
      itemIDs = new java.util.ArrayList();
    }
    idsAreDirty = false;
  }

  /**
   * writes the attribute index file to disk
   * 
   * @throws RepositoryException
   */
  private void storeAttributeIndex() throws RepositoryException {
    persistenceProvider.storeAttributeIndex(index);
    indexIsDirty = false;
  }

  /**
   * loads the attribute index file from disk, or rebuilds it if not possible
   * 
   * @throws RepositoryException
   */
  private void loadAttributeIndex() throws RepositoryException {
    index = persistenceProvider.loadAttributeIndex();
    indexIsDirty = false;
    if (index == null) {
      // repository will use this index.
      index = new RepositoryAttributeIndex();
      // Rebuilding reads every item from disk and marks the index dirty so it gets saved at
      // disconnect.
      reindexAttributes();
    }
  }

  /**
   * recreates the attribute index from the attributes on disk
   * 
   * @throws RepositoryException
   */
  private void reindexAttributes() throws RepositoryException {
    IRepositoryItemID[] ids = getAllIDs();
    AttributeList[] alist = getAttributes(ids);
    // The index may already exist when called from loadAttributeIndex; it is only created here if
    // still null.
    if (index == null) {
      index = new RepositoryAttributeIndex();
    }
    index.addAttributes(ids, alist);
    indexIsDirty = true;
  }

  /**
   * Flushes unsaved changes to disk.<br>
   * 
   * @throws RepositoryException
   */
  protected void flushAtDisconnect() throws RepositoryException {
    // Pending deletions run first so itemCount and the stored ID list reflect them.
    doPendingRemoves();
    // An empty repository keeps no ID or index files on disk.
    if (itemCount() == 0) {
      persistenceProvider.removeIDs();
      persistenceProvider.removeAttributeIndex();
    } else {
      if (idsAreDirty) {
        storeIDs();
      }
      if (indexIsDirty) {
        storeAttributeIndex();
      }
      // Only cached items can hold unsaved changes; uncached ones were written at once by
      // itemChanged.
      storeCachedItems();
    }
  }

  /**
   * Removes all scheduled items from disk
   * 
   * @throws RepositoryException
   */
  private void doPendingRemoves() throws RepositoryException {
    if (pendingIDRemoves == null) {
      return;
    }
    Iterator iter = pendingIDRemoves.iterator();
    while (iter.hasNext()) {
      IRepositoryItemID id = (IRepositoryItemID) iter.next();
      persistenceProvider.removeItemAndAttributes(id);
    }
    // Cleared so deleted IDs are no longer hidden from getItem after the flush.
    pendingIDRemoves = null;
  }

  /**
   * @throws RepositoryException
   */
  private void storeIDs() throws RepositoryException {
    persistenceProvider.storeIDs(itemIDs);
    idsAreDirty = false;
  }

  /**
   * @throws RepositoryException
   */
  private void storeCachedItems() throws RepositoryException {
    if (itemCache == null) {
      return;
    }
    // Locked for the whole walk so no other thread changes the cache while its keys are iterated.
    synchronized (itemCache) {
      Iterator keys = itemCache.keys();
      while (keys.hasNext()) {
        IRepositoryItemID id = (IRepositoryItemID) keys.next();
        InMemRepositoryItem item = (InMemRepositoryItem) itemCache.get(id);
        // A soft cache may have dropped the entry after its key was listed.
        if (item == null) {
          continue;
        }

        /*
         * only store "dirty" items.
         */
        if (((FiledItemRepositoryID) item.id).isDirty) {
          storeItem(item);
        }
      }
    }
  }

  /**
   * Stores an item and its attributes to disk
   * 
   * @param item
   * @throws RepositoryException
   */
  private void storeItem(InMemRepositoryItem item) throws RepositoryException {
    persistenceProvider.storeItemAndAttributes(item.id,
        item.object,
        item.attributes);

    markClean(item.id);
    // Recached so the clean item stays the one later reads return.
    cacheItem(item.id, item);
  }

  /**
   * Merges a set of attributes into those associated with a set of objects.
   */
  public boolean addAttributes(IRepositoryItemID[] ids, AttributeList[] attrs)
      throws RepositoryException {
    // ids and attrs are paired by position; attrs must be at least as long as ids. Unknown IDs are
    // skipped and not passed to the index below.
    ArrayList foundIDs = new ArrayList();
    ArrayList foundAttrs = new ArrayList();
    for (int i = 0; i < ids.length; i++) {
      InMemRepositoryItem item = getItem(ids[i]);
      if (item == null) {
        continue;
      }
      if (item.attributes == null) {
        item.attributes = new AttributeList();
      }
      item.attributes.mergeAttributes(attrs[i]);
      itemChanged(item);
      foundIDs.add(ids[i]);
      foundAttrs.add(attrs[i]);
    }
    setModificationTime();
    indexIsDirty = true;
    return index.addAttributes(
        (IRepositoryItemID[]) foundIDs.toArray(new IRepositoryItemID[foundIDs.size()]),
        (AttributeList[]) foundAttrs.toArray(new AttributeList[foundAttrs.size()]));
  }

  /**
   * @param item
   * @throws RepositoryException
   */
  private void itemChanged(InMemRepositoryItem item) throws RepositoryException {
    // With no cache a change would be lost at disconnect, so it is written at once.
    if (itemCache == null) {
      // no caching: store modification straight in repository
      storeItem(item);
    } else {
      markDirty(item.id);
      cacheItem(item.id, item);
    }
  }

  /**
   * Retrieves a set of objects from the repository
   */
  public Serializable[] get(IRepositoryItemID[] ids) throws RepositoryException {

    if (!isConnected()) {
      throw new RepositoryException("repository not connected");
    }

    if (ids == null || ids.length == 0) {
      // An empty or null request gives null rather than an empty array.
      return null;
    }

    Serializable[] s = new Serializable[ids.length];

    boolean somefound = false;
    for (int i = 0; i < ids.length; i++) {
      InMemRepositoryItem item = getItem(ids[i]);
      if (item == null) {
        continue;
      }
      // Callers get a copy, so changing it does not alter the cached item.
      s[i] = item.cloneObject();
      somefound = true;
    }
    // Null is returned when no ID matched; a partial match leaves null entries at the missing
    // positions.
    if (!somefound) {
      s = null;
    }
    return s;
  }

  /**
   * Retrieves and returns the item associated with a given ID from the internal
   * cache.
   */
  private InMemRepositoryItem getCachedItem(IRepositoryItemID id) {
    if (itemCache == null) {
      return null;
    }
    // no potential for starvation here:
    // any other thread using the cache MUST first
    // lock it. Objects are not cloned until returned
    // to client code.
    synchronized (itemCache) {
      return (InMemRepositoryItem) itemCache.get(id);
    }
  }

  /**
   * Places an item is the internal cache
   * 
   * @param id
   * @param item
   */
  private void cacheItem(IRepositoryItemID id, InMemRepositoryItem item) {
    if (itemCache == null) {
      return;
    }
    // no potential for starvation here:
    // legitimate clients of the cache
    // must lock the cache. Any failure
    // in client code will result in an exception
    synchronized (itemCache) {
      itemCache.put(id, item);
    }
  }

  /**
   * Locates an item associated with a given ID
   * 
   * @param id
   * @return the item, or null if none exists
   * @throws RepositoryException
   */
  private InMemRepositoryItem getItem(IRepositoryItemID id)
      throws RepositoryException {
    // Removed items stay on disk until disconnect, so they must be hidden here.
    if (deletionPending(id)) {
      return null;
    }
    // look in the cache
    InMemRepositoryItem item = getCachedItem(id);
    if (item != null) {
      return item;
    }
    // not in cache load from disk (if possible)

    Object items[] = persistenceProvider.loadItemAndAttributes(id);
    if (items == null) {
      // no match
      return null;
    }
    // Freshly loaded content matches disk, so nothing needs writing back.
    markClean(id); // new item is clean.
    // The provider returns the object at index 0 and its attributes at index 1.
    item = new InMemRepositoryItem(id, (Serializable) items[0], (AttributeList) items[1]);
    cacheItem(item.id, item);
    return item;
  }

  /**
   * Checks to see if an item associated with a given ID has been marked for
   * deletion
   * 
   * @param id
   * @return true if the item is scheduled for deletion
   */
  private boolean deletionPending(IRepositoryItemID id) {
    if (pendingIDRemoves == null) {
      return false;
    }
    return pendingIDRemoves.contains(id);
  }

  /**
   * Removes an item from the cache
   * 
   * @param id
   */
  private void removeCacheItem(IRepositoryItemID id) {
    if (itemCache == null) {
      return;
    }
    // no potential for starvation here:
    // any other thread using the cache MUST first
    // lock it. Objects are not cloned until returned
    // to client code.
    synchronized (itemCache) {
      itemCache.remove(id);
    }
  }

  /**
   * Retrieves a list of IDs which match a given attribute list
   */
  public IRepositoryItemID[] get(AttributeList attr) throws RepositoryException {

    // An empty or null query matches every item.
    if (attr == null || attr.size() <= 0) {
      return getAllIDs();
    }

    try {
      return index.get(attr);
    } catch (ArenaException e) {
      throw new RepositoryException(e);
    }
  }

  /**
   * Retrieves the IDs of all items in the repository.
   */
  public IRepositoryItemID[] getAllIDs() throws RepositoryException {

    if (!isConnected()) {
      throw new RepositoryException("repository not connected");
    }

    // An empty repository gives null, not an empty array.
    if (itemIDs.size() == 0) {
      return null;
    }
    IRepositoryItemID[] ids = new IRepositoryItemID[itemIDs.size()];
    itemIDs.toArray(ids);
    return ids;
  }

  /**
   * Gets all attributes for a given list of IDs
   */
  public AttributeList[] getAttributes(IRepositoryItemID[] ids)
      throws RepositoryException {

    if (!isConnected()) {
      throw new RepositoryException("repository not connected");
    }

    if (ids == null || ids.length == 0) {
      return null;
    }

    AttributeList[] attrs = new AttributeList[ids.length];

    for (int i = 0; i < ids.length; i++) {
      InMemRepositoryItem item = getItem(ids[i]);
      if (item == null) {
        continue;
      }
      // Unknown IDs leave null at their position in the result.
      attrs[i] = item.attributes;
    }

    return attrs;
  }

  public int itemCount() {
    return itemIDs.size();
  }

  /**
   * Generates a new ID for this repository type
   * 
   * @param identifier
   *          string identifier associated with an ID
   */
  public IRepositoryItemID newRepositoryItemID(String identifier, boolean noCollide)
      throws RepositoryException {
    // New string-based IDs start dirty.
    FiledItemRepositoryID mid = new FiledItemRepositoryID(identifier);
    if (noCollide) {
      // get(mid) looks up by the attribute form of the ID, and any match counts as a collision.
      if (get(mid) != null) {
        throw new RepositoryException(
            "Repository identifier already in use :" + identifier);
      }
    }
    return mid;
  }

  /**
   * Inserts items into the repository
   */
  public IRepositoryItemID[] put(Serializable[] objects, AttributeList[] attrs)
      throws RepositoryException {
    if (!isConnected()) {
      throw new RepositoryException("repository not connected");
    }
    // attrs, when given, must be at least as long as objects, as it is indexed in step.
    IRepositoryItemID[] ids = new IRepositoryItemID[objects.length];
    for (int i = 0; i < objects.length; i++) {
      FiledItemRepositoryID id = new FiledItemRepositoryID();
      AttributeList itemAttr = null;
      if (attrs != null)
        itemAttr = attrs[i];
      InMemRepositoryItem item = new InMemRepositoryItem(id, objects[i], itemAttr);
      putNewItem(item);
      // New items are written at once, so they survive even if disconnect is never called.
      storeItem(item); // just write the new item to disk
      // we can mark the id (but not the attributes) as clean here, as the item is
      // persisted immediately
      markClean(item.id);
      ids[i] = id;
    }

    setModificationTime();
    return ids;
  }

  /**
   * Removes a series of items from the repository
   */
  public boolean remove(IRepositoryItemID[] ids) throws RepositoryException {

    if (!isConnected()) {
      throw new RepositoryException("repository not connected");
    }

    for (int i = 0; i < ids.length; i++) {
      IRepositoryItemID id = ids[i];
      // Files are deleted only at disconnect by doPendingRemoves; until then getItem treats these
      // IDs as absent.
      removeCacheItem(id);
      if (pendingIDRemoves == null) {
        pendingIDRemoves = new ArrayList();
      }
      pendingIDRemoves.add(id);
      itemIDs.remove(id);
      index.remove(id);
    }

    indexIsDirty = true;
    idsAreDirty = true;

    setModificationTime();
    return true;
  }

  /**
   * Replaces the objects and attributes associated with a given list of IDs
   */
  public boolean replace(IRepositoryItemID[] ids, Serializable[] objects,
      AttributeList[] attrs) throws RepositoryException {
    return localReplace(ids, objects, attrs);
  }

  /**
   * Replaces the objects and attributes associated with a given list of IDs
   */
  private boolean localReplace(IRepositoryItemID[] ids, Serializable[] objects,
      AttributeList[] attrs) throws RepositoryException {

    if (!isConnected()) {
      throw new RepositoryException("repository not connected");
    }

    // Every ID is checked before any change so a missing ID leaves all items untouched.
    for (int i = 0; i < ids.length; i++) {
      if (getItem(ids[i]) == null) {
        return false;
      }
    }

    InMemRepositoryItem item;
    for (int i = 0; i < ids.length; i++) {
      // A null objects or attrs array leaves that part of every item as it is.
      item = replaceCachedItem(ids[i], (objects == null ? null : objects[i]),
          (attrs == null ? null : attrs[i]));
      if (item == null) {
        throw new RepositoryException("Inconsitent internal state");
      }
    }

    setModificationTime();
    return true;
  }

  /**
   * @param id
   * @param object
   * @param attr
   * @throws RepositoryException
   */
  private synchronized InMemRepositoryItem replaceCachedItem(IRepositoryItemID id,
      Serializable object, AttributeList attr) throws RepositoryException {

    InMemRepositoryItem item = getCachedItem(id);
    if (item == null) {
      item = getItem(id);
    }
    if (item == null) {
      // should never get here as we've
      // already checked.
      return null;
    }
    markDirty(item.id); // values are dirty.
    // Later index and cache updates use the item's own ID object, the one carrying the dirty flag.
    id = item.id; // idchects are expensive, use the ID from the item
    // as this will by definition be valid.

    // replace indexed value
    if (attr != null && attr != item.attributes) {
      index.remove(id);
      item.attributes = attr;
      indexIsDirty = true;
      index.addAttributes(item.id, item.attributes);
    }
    // Actually change the value
    if (object != null) {
      item.object = object;
    }
    itemChanged(item);
    return item;
  }

  /**
   * Marks an ID as dirty.
   * 
   * @param itemID
   * @throws RepositoryException
   */
  private void markDirty(IRepositoryItemID itemID) throws RepositoryException {
    if (!(itemID instanceof FiledItemRepositoryID)) {
      throw new RepositoryException(
          "IRepositoryItemID implementation not " + FiledItemRepositoryID.class.getName());
    }
    FiledItemRepositoryID fid = (FiledItemRepositoryID) itemID;
    fid.isDirty = true;
  }

  /**
   * Marks an ID as clean.
   * 
   * @param itemID
   * @throws RepositoryException
   */
  private void markClean(IRepositoryItemID itemID) throws RepositoryException {
    if (!(itemID instanceof FiledItemRepositoryID)) {
      throw new RepositoryException(
          "IRepositoryItemID implementation not " + FiledItemRepositoryID.class.getName());
    }
    FiledItemRepositoryID fid = (FiledItemRepositoryID) itemID;
    fid.isDirty = false;
  }

  /**
   * Inserts a new item into the repository. An item must not already exist in
   * the repository with the same ID.
   */
  private void putNewItem(InMemRepositoryItem item) throws RepositoryException {
    itemIDs.add(item.id);
    // Cached so the item can be read back without loading it from disk.
    cacheItem((FiledItemRepositoryID) item.id, item);
    AttributeList attrList = item.attributes;
    // Items with no attributes add nothing to the index.
    if (attrList != null && attrList.size() > 0) {
      index.addAttributes(item.id, attrList);
      indexIsDirty = true;
    }
    idsAreDirty = true;
  }

  /**
   * Replaces the attributes and index of all items associated with a given list
   * of IDs.
   */
  public boolean replaceAttributes(IRepositoryItemID[] ids,
      AttributeList[] attrs)
      throws RepositoryException {
    return localReplace(ids, null, attrs);
  }

  public long getModificationTime() {
    long time;
    if (modificationTimeFile != null) {
      if (!modificationTimeFile.exists()) {
        try {
          setModificationTime();
        } catch (RepositoryException e) {
          // timestamp file could not be created
          return System.nanoTime();
        }
      }
      // The file time is wall-clock milliseconds; it is mapped onto the System.nanoTime scale.
      time = modificationTimeFile.lastModified() * 1000000L - NANO_OFFSET;
    } else if (modificationTime == 0) {
      // if no information is available, use the current time
      time = System.nanoTime();
    } else {
      time = modificationTime;
    }
    return time;
  }

  /**
   * Updates the repository modification time. Should be called on every
   * modification to the repository metadata.
   */
  protected void setModificationTime() throws RepositoryException {
    long now = System.nanoTime(); // time in nanoseconds
    if (modificationTimeFile != null) {
      if (!modificationTimeFile.exists()) {
        try {
          modificationTimeFile.createNewFile();
        } catch (IOException e) {
          throw new RepositoryException("Can't create timestamp file", e);
        }
      }
      // setLastModified takes milliseconds of wall-clock time, a real date.
      modificationTimeFile.setLastModified((now + NANO_OFFSET) / 1000000L);
    }
    modificationTime = now;
  }
}
