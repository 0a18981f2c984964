package valvadex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.Test;

public class LinkedCollectionsTest {

	/**
	 * MxGC keeps 61 one-second snapshots and looks up the one a minute old; DetectConnection and
	 * the config maps rely on a full map dropping its oldest key, not the new one.
	 */
	@Test
	public void cappedMapDropsOldestAndKeepsInsertionOrder() {
		StringKeyLinkedMap<String> m = new StringKeyLinkedMap<String>().setMax(3);
		m.put("a", "1");
		m.put("b", "2");
		m.put("c", "3");
		m.put("b", "22"); // an existing key is replaced in place and evicts nothing
		m.put("d", "4");
		// "d" evicts "a", the oldest, while "b" keeps its first position.
		assertArrayEquals(new String[] { "b", "c", "d" }, m.keyArray());
		assertEquals("22", m.get("b"));
		assertEquals(null, m.get("a"));

		LongKeyLinkedMap<StringLongLinkedMap> seconds = new LongKeyLinkedMap<StringLongLinkedMap>() {
			@Override
			protected StringLongLinkedMap create(long time) {
				return new StringLongLinkedMap();
			}
		}.setMax(61);
		for (long t = 1; t <= 100; t++) {
			// intern() creates the missing entry through create().
			seconds.intern(t * 1000).put("gc", t);
		}
		// 100 seconds with a cap of 61 keep t = 40..100, since 100 - 61 + 1 = 40.
		assertEquals(61, seconds.size());
		assertEquals(null, seconds.get(39000));
		assertEquals(40, seconds.get(40000).get("gc"));
		LongEnumer keys = seconds.keys();
		// The enumeration is a copy: changing the map meanwhile neither throws nor shows up.
		seconds.put(101000, new StringLongLinkedMap());
		// The copy holds only the 61 keys present when keys() was called, and 101000 is not among
		// them.
		for (long t = 40; t <= 100; t++) {
			assertEquals(t * 1000, keys.nextLong());
		}
		assertFalse(keys.hasMoreElements());

		IntKeyLinkedMap<String> methods = new IntKeyLinkedMap<String>().setMax(2);
		methods.put(7, "x");
		methods.put(8, "y");
		methods.put(9, "z");
		Enumeration<IntKeyLinkedMap.IntKeyLinkedEntry<String>> en = methods.entries();
		// 9 evicted 7, so the entries start at 8.
		assertEquals("y", en.nextElement().getValue());
		assertEquals(9, en.nextElement().getKey().intValue());
		assertFalse(en.hasMoreElements());
	}

	/**
	 * DataTextAgent and BuildPos remember at most n hashes: the newest must stay remembered.
	 */
	@Test
	public void cappedSetDropsOldestAndKeepsInsertionOrder() {
		IntLinkedSet sent = new IntLinkedSet().setMax(2);
		sent.put(1);
		sent.put(2);
		sent.put(3);
		assertFalse(sent.contains(1));
		assertTrue(sent.contains(2) && sent.contains(3));

		LinkedSet<String> set = new LinkedSet<String>().setMax(3);
		// Putting "a" again does not refresh its position, so "d" evicts "a" and not "b".
		for (String s : new String[] { "a", "b", "a", "c", "d" }) {
			set.put(s);
		}
		assertArrayEquals(new String[] { "b", "c", "d" }, set.getArray(new String[0]));

		// Lowering the max of a filled set drops its oldest values at once.
		set.setMax(1);
		assertArrayEquals(new String[] { "d" }, set.getArray(new String[0]));
	}

	/**
	 * A 0 from a primitive-valued map means "not cached" (TraceMain, Method, JdbcUrls, Logger).
	 */
	@Test
	public void primitiveValuedMapsGiveZeroForMissingKey() {
		IntIntLinkedMap ii = new IntIntLinkedMap().setMax(2);
		assertEquals(0, ii.get(5));
		// A stored -1 is told apart from the 0 that a missing key gives.
		ii.put(5, -1);
		assertEquals(-1, ii.get(5));

		StringLongLinkedMap sl = new StringLongLinkedMap();
		assertEquals(0L, sl.get("never"));

		IntLongLinkedMap il = new IntLongLinkedMap().setMax(10);
		// put() returns the previous value, or 0 when there was none.
		assertEquals(0L, il.put(1, 100L));
		assertEquals(100L, il.put(1, 200L));
	}
}
