/*
 * Puts into the pack the heap's used bytes (total minus free), its total bytes and its max bytes,
 * as reported by Runtime.
 */
package valvadex.agent.fastperf;

import valvadex.lang.pack.TagCountPack;

public class MxHeap {

	static void heap(TagCountPack p) {
		Runtime r = Runtime.getRuntime();
		long tot = r.totalMemory();
		long free = r.freeMemory();
		long max = r.maxMemory();
		long used = tot - free;
		
		p.put("heap_used",  used);
		p.put("heap_total", tot);
		p.put("heap_max", max);
	}

}
