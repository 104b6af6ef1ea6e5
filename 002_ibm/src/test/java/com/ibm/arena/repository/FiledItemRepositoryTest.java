/*
 * Tests repositories that store items with attribute lists and find them by attribute match. The
 * file-backed repository is filled, disconnected and reopened from the same folder, so lookups
 * must come from what was written to disk. Removed items must not pick up attributes, and the
 * memory repository must rebuild an item id from its identifier string.
 */
package com.ibm.arena.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.arena.common.attrs.IntAttribute;
import com.ibm.arena.common.attrs.StringAttribute;
import com.ibm.arena.repository.file.FiledItemRepository;
import com.ibm.arena.repository.memory.MemoryRepository;

/** Items stored with attributes and found again by them. */
public class FiledItemRepositoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static AttributeList attrs(String kind, int size) {
		AttributeList l = new AttributeList();
		l.add(new StringAttribute("kind", kind));
		l.add(new IntAttribute("size", size));
		return l;
	}

	@Test
	public void itemsAreFoundByAttributesAfterTheRepositoryIsReopened() throws Exception {
		File dir = tmp.newFolder();
		FiledItemRepository rep = new FiledItemRepository(dir, "items");
		rep.connect();
		rep.put("apple", attrs("fruit", 1));
		// A StringBuilder is stored rather than a String; after reopening, the check compares only
		// its toString.
		IRepositoryItemID big = rep.put(new StringBuilder("melon"), attrs("fruit", 5));
		rep.put("potato", attrs("vegetable", 1));
		rep.disconnect();

		FiledItemRepository again = new FiledItemRepository(dir, "items");
		again.connect();
		assertEquals(3, again.itemCount());
		// The query gives both kind and size, and only melon has size 5, so one id is expected,
		// equal to the one put returned.
		IRepositoryItemID[] found = again.get(attrs("fruit", 5));
		assertEquals(1, found.length);
		assertEquals(big, found[0]);
		assertEquals("melon", again.get(found[0]).toString());
		AttributeList fruit = new AttributeList();
		fruit.add(new StringAttribute("kind", "fruit"));
		// A query naming only kind matches apple and melon (fruit) but not potato, giving 2.
		assertEquals(2, again.get(fruit).length);
		again.disconnect();
	}

	@Test
	public void attributesAddedForAnAbsentItemAreNotFound() throws Exception {
		FiledItemRepository rep = new FiledItemRepository(tmp.newFolder(), "items");
		rep.connect();
		IRepositoryItemID apple = rep.put("apple", attrs("fruit", 1));
		IRepositoryItemID gone = rep.put("pear", attrs("fruit", 2));
		rep.remove(gone);
		AttributeList ripe = new AttributeList();
		ripe.add(new StringAttribute("state", "ripe"));
		// Ids and lists are paired by array position; the pear was removed, so only apple gains
		// state=ripe.
		rep.addAttributes(new IRepositoryItemID[] { apple, gone }, new AttributeList[] { ripe, ripe });
		IRepositoryItemID[] found = rep.get(ripe);
		assertEquals(1, found.length);
		assertEquals(apple, found[0]);
		rep.disconnect();
	}

	@Test
	public void memoryRepositoryIdsAreTakenBackFromTheirIdentifiers() throws Exception {
		MemoryRepository rep = new MemoryRepository();
		rep.connect();
		IRepositoryItemID id = rep.put("x", attrs("letter", 1));
		// The identifier goes back through newRepositoryItemID with false, and the rebuilt id must
		// address the same stored item for both get and remove.
		IRepositoryItemID same = rep.newRepositoryItemID(id.getIdentifier(), false);
		assertEquals("x", rep.get(same));
		rep.remove(same);
		assertNull(rep.get(id));
	}
}
