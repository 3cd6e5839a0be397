package com.cyvaza.wireless.util.cache.list;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.cyvaza.wireless.util.recycle.HaveClosedInterface;

public class CacheListTest {

	static class Conn implements HaveClosedInterface {
		boolean closed;

		public boolean isClosed() {
			return closed;
		}
	}

	@Test
	public void addAndTakeFromBothEnds() {
		CacheList<String> l = new CacheList<String>(10, 60000);
		assertTrue(l.add("a"));
		assertTrue(l.add("b"));
		assertTrue(l.add("c"));
		assertFalse(l.add(null));
		assertEquals("c", l.getAndRemoveFirst());
		assertEquals("a", l.getAndRemoveLast());
		assertEquals(1, l.size());
	}

	@Test
	public void lengthAndAgeAreApplied() throws Exception {
		CacheList<Integer> l = new CacheList<Integer>(2, 50);
		for (int i = 1; i <= 6; i++)
			l.add(i);
		Thread.sleep(60);
		l.add(7);	// the check runs (on its own thread): 1-6 are older than 50 ms
		for (int i = 0; i < 100 && l.size() > 1; i++)
			Thread.sleep(10);
		assertEquals(Arrays.asList(7), new ArrayList<Integer>(l));
	}

	@Test
	public void closedItemsAreSkipped() {
		final List<Conn> removed = new ArrayList<Conn>();
		CacheList<Conn> l = new CacheList<Conn>(10, 60000);
		l.setRemoveReceiver(new ListItemRemovedCallback<Conn>() {
			public void onItemRemoved(Conn item) {
				removed.add(item);
			}
		});
		Conn open = new Conn(), c1 = new Conn(), c2 = new Conn();
		l.add(open);
		l.add(c1);
		c1.closed = true;
		assertSame(open, l.getAndRemoveFirst());
		assertEquals(Arrays.asList(c1), removed);
		l.add(c2);
		c2.closed = true;
		assertNull(l.getAndRemoveLast());
		assertNull(l.getAndRemoveFirst());
		assertEquals(Arrays.asList(c1, c2), removed);
	}

	@Test
	public void valuesAreFoundAndKept() {
		CacheList<String> l = new CacheList<String>(10, 60000);
		l.add("a");
		l.add("b");
		assertTrue(l.contains("a"));
		assertEquals(1, l.indexOf("a"));
		assertFalse(l.retainAll(Arrays.asList("a", "b")));
		assertArrayEquals(new String[] { "b", "a" }, l.toArray(new String[0]));
	}

	@Test
	public void badIndexReleasesTheLock() throws Exception {
		final CacheList<String> l = new CacheList<String>(10, 60000);
		try {
			l.remove(5);
			fail();
		} catch (IndexOutOfBoundsException e) {
		}
		Thread t = new Thread(() -> l.add("a"));
		t.setDaemon(true);
		t.start();
		t.join(2000);
		assertEquals(1, l.size());
	}
}
