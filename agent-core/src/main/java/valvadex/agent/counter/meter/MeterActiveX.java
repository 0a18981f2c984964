/*
 * Counts the open transactions by caller in one pass over TraceContextManager's contexts. Each
 * update() fills freshly made maps and a local counter, then publishes them by assigning the
 * volatile fields. The fields are replaced rather than changed in place, so a reader holding a map
 * keeps a complete set of counts from one pass.
 */
package valvadex.agent.counter.meter;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.PKIND;
import valvadex.lang.POID;
import valvadex.lang.ref.INT;
import valvadex.util.IntIntLinkedMap;
import valvadex.util.LinkedMap;

/**
 * Active transactions by caller, split the same way as MeterService's caller tables. The tables
 * are rebuilt as a whole by update() and stay null until its first run.
 */
public class MeterActiveX {
	private static MeterActiveX instance;

	public static synchronized MeterActiveX getInstance() {
		if (instance == null) {
			instance = new MeterActiveX();
		}
		return instance;
	}

	private static final int MAX = 1000;

	public volatile IntIntLinkedMap statByOid;
	public volatile LinkedMap<PKIND, INT> statByGroup;
	public volatile LinkedMap<POID, INT> statByPoid;
	public volatile int unknown;

	private Configure conf = Configure.getInstance();

	/**
	 * Counts the currently open transactions; run once per counter interval while
	 * actx_meter_enabled.
	 */
	public void update() {
		// New maps on every run keep counts from an earlier pass from leaking in; each map is
		// capped at MAX entries.
		IntIntLinkedMap byOid = new IntIntLinkedMap().setMax(MAX);
		LinkedMap<PKIND, INT> byGroup = new LinkedMap<PKIND, INT>().setMax(MAX);
		LinkedMap<POID, INT> byPoid = new LinkedMap<POID, INT>().setMax(MAX);
		int unknownCount = 0;
		boolean pkind = conf.actx_meter_pkind_enabled;

		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
		while (en.hasMoreElements()) {
			TraceContext ctx = en.nextElement();
			if (ctx == null || ctx.closed)
				continue;
			// A zero project code means no caller is known; such contexts are counted only in
			// unknown and never by group.
			if (ctx.mcaller_pcode == 0) {
				unknownCount++;
				continue;
			}
			// Callers from this agent's own project are keyed by agent id alone, and callers from
			// other projects by (project, agent).
			if (ctx.mcaller_pcode == Configure.PCODE) {
				byOid.put(ctx.mcaller_oid, byOid.get(ctx.mcaller_oid) + 1);
			} else {
				inc(byPoid, new POID(ctx.mcaller_pcode, ctx.mcaller_oid));
			}
			if (pkind && ctx.mcaller_okind != 0) {
				inc(byGroup, new PKIND(ctx.mcaller_pcode, ctx.mcaller_okind));
			}
		}
		statByGroup = byGroup;
		statByPoid = byPoid;
		unknown = unknownCount;
		statByOid = byOid;
	}

	/**
	 * Creates the counter on a key's first appearance, so the first hit leaves 1.
	 */
	private static <K> void inc(LinkedMap<K, INT> map, K key) {
		INT n = map.get(key);
		if (n == null) {
			n = new INT();
			map.put(key, n);
		}
		n.value++;
	}
}
