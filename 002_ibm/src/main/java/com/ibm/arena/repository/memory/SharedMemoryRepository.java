/*
 * Wraps a new in-memory repository in the shared repository proxy, passing true, null and 0 as its
 * settings.
 */
package com.ibm.arena.repository.memory;

import com.ibm.arena.repository.AbstractSharedRepositoryProxy;
import com.ibm.arena.repository.IRepository;

public class SharedMemoryRepository extends AbstractSharedRepositoryProxy implements IRepository {

	public SharedMemoryRepository() {
		super(new MemoryRepository(),true,null,0);

	}
}
