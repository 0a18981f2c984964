/*
 * Records a snapshot of each collector's cumulative count and time, plus the old-generation count,
 * keyed by the current whole second. It then puts into the pack the change since the newest
 * snapshot that is at least 60 seconds older. Snapshots live in a static table bounded by entry
 * count, and derived key names are cached per collector name.
 */
package valvadex.agent.fastperf;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

import valvadex.agent.util.OldGcBeanFinder;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.LongEnumer;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLongLinkedMap;

public class MxGC {
	/**
	 * Holds at most 61 snapshots, each keyed by a whole-second time.
	 */
	private static LongKeyLinkedMap<StringLongLinkedMap> table = 
			new LongKeyLinkedMap<StringLongLinkedMap>() {
		@Override
		protected StringLongLinkedMap create(long time) { 
			return new StringLongLinkedMap(); 
		}
	}.setMax(61);
	
	private static StringKeyLinkedMap<String> nameMapCnt = new StringKeyLinkedMap<String>().setMax(20);
	private static StringKeyLinkedMap<String> nameMapTime = new StringKeyLinkedMap<String>().setMax(20);

	protected static void gcinfo(TagCountPack p) {
		long time = System.currentTimeMillis()/1000*1000;
		// Calls within the same second reuse one snapshot, and the later values overwrite the
		// earlier ones.
		StringLongLinkedMap recent = table.intern(time);
		
		for (GarbageCollectorMXBean curGcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
			String name = curGcBean.getName();
			long curCount = curGcBean.getCollectionCount();
			long curTime = curGcBean.getCollectionTime();
			recent.put(timeName(name), curTime);
			recent.put(countName(name), curCount);
		}
		long oldGcCount = OldGcBeanFinder.getMXBean().getCollectionCount();
		recent.put("old_gen_gc", oldGcCount);
		
		if (table.size() == 0)
			return;
		
		// Takes the newest snapshot at least 60 seconds old; until one exists, nothing is put in
		// the pack.
		StringLongLinkedMap old = findFirst(time - 60000);
		if (old == null)
			return;
		
		StringEnumer en = recent.keys();
		while(en.hasMoreElements()) {
			String name = en.nextString();
			long v1 = old.get(name);
			long v2 = recent.get(name);
			// Example: an old count of 40 and a recent count of 46 put 6 under that key.
			p.put(name, v2 - v1);
		}

	}

	private static String timeName(String name) {
		String o = nameMapTime.get(name);
		if (o == null) {
			// A collector named "G1 Young Generation" becomes gc_g1_young_generation_time.
			o = "gc_" + name.toLowerCase().replace(' ', '_') + "_time";
			nameMapTime.put(name, o);
		}
		return o;
	}

	private static String countName(String name) {
		String o =nameMapCnt.get(name);
		if (o == null) {
			o = "gc_" + name.toLowerCase().replace(' ', '_');
			nameMapCnt.put(name, o);
		}
		return o;
	}

	/**
	 * Returns the snapshot with the largest key not after fromTime, by scanning every key, or null
	 * when no key qualifies.
	 */
	private static StringLongLinkedMap findFirst(long fromTime) {
		long foundTime = 0;
		StringLongLinkedMap foundMap=null;
		LongEnumer en = table.keys();
		while(en.hasMoreElements()) {
			long t = en.nextLong();
			StringLongLinkedMap m = table.get(t);
			// Keys at or below 0 or after fromTime are never chosen.
			if (foundTime < t && t <= fromTime) {
				foundTime = t;
				foundMap = m;
			}
		}
		return foundMap;
	}
}
