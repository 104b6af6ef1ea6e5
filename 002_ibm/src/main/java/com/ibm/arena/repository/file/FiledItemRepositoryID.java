/*
 * Repository item ID that carries a transient dirty flag: the file repository sets it when an item
 * changes and clears it after writing the item, so disconnect stores only dirty cached items.
 */
package com.ibm.arena.repository.file;

import com.ibm.arena.repository.IRepositoryItemID;
import com.ibm.arena.repository.internal.UUIDRepositoryItemID;

class FiledItemRepositoryID extends UUIDRepositoryItemID implements IRepositoryItemID {

  private static final long serialVersionUID = -9004939725680074212L;

  /**
   * Being transient, the flag is not serialized, so a deserialized ID starts with the default
   * false.
   */
  transient boolean isDirty = false; /*
                                      * This can't actually be final, if we want
                                      * lazy marking.
                                      */

  FiledItemRepositoryID() {
    super();
    isDirty = true;
  }

  FiledItemRepositoryID(String id) {
    this(id, true);
  }

  FiledItemRepositoryID(String id, boolean dirty) {
    super(id);
    isDirty = true;
  }

}
