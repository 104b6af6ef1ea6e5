package com.ibm.watson.dsm.platform.tuples;

import com.ibm.arena.common.locking.IReaderWriterLock;

/**
 * A tuple storage that can also be locked for reading or writing
 * 
 */
public interface IRWLockedTupleStorage extends ITupleStorage, IReaderWriterLock {

}
