package valvadex.agent.counter.meter;

import java.util.concurrent.atomic.AtomicInteger;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfApdex;
import valvadex.agent.conf.ConfFastPerf;
import valvadex.agent.fastperf.MxService;
import valvadex.lang.PKIND;
import valvadex.lang.POID;
import valvadex.lang.pack.HitMapPack1;
import valvadex.lang.service.TxRecord;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LinkedMap;

/**
 * Per-interval transaction meter read by ServiceTransaction. Every finished transaction is added
 * to the current bucket (count, time, errors, apdex, SQL/DB-connection/HTTP-call time and the
 * response-time hit map) and, by caller, to the caller tables. Apdex: error transactions are
 * frustrated; otherwise up to apdex_time_t ms (default 500) is satisfied and up to four times that
 * tolerated.
 */
public class MeterService {
	private static MeterService instance;

	public static synchronized MeterService getInstance() {
		if (instance == null) {
			instance = new MeterService();
		}
		return instance;
	}

	public static class Bucket {
		public AtomicInteger count = new AtomicInteger();
		public long timesum;
		public int error;
		public int count_satisfied;
		public int count_tolerated;
		public long dbcSum;
		public long sqlSum;
		public long httpcSum;
		public HitMapPack1 hitmap = new HitMapPack1();
	}

	public static class BucketSimple {
		public int count;
		public int error;
		public long timesum;
	}

	private static final int CALLER_MAX = 1000;

	public volatile int arrival;

	public IntKeyLinkedMap<BucketSimple> statByOID = new IntKeyLinkedMap<BucketSimple>().setMax(CALLER_MAX);
	public LinkedMap<PKIND, BucketSimple> statByPKIND = new LinkedMap<PKIND, BucketSimple>().setMax(CALLER_MAX);
	public LinkedMap<POID, BucketSimple> statByPOID = new LinkedMap<POID, BucketSimple>().setMax(CALLER_MAX);
	public BucketSimple unknown = new BucketSimple();

	private volatile Bucket bucket = new Bucket();
	private Configure conf = Configure.getInstance();

	public void add(TxRecord tx) {
		// Error level 20 or above counts as an error.
		boolean error = tx.errorLevel >= 20;
		int t = ConfApdex.apdex_time_t;
		// With t = 500: 400 ms is satisfied (2), 500 still satisfied, 1500 tolerated (1), 2000
		// still tolerated, 2500 frustrated (0); an error is 0 at any time.
		if (error || tx.elapsed > t * 4)
			tx.apdex = 0;
		else if (tx.elapsed > t)
			tx.apdex = 1;
		else
			tx.apdex = 2;

		// The bucket is read once and locked itself; a swap in between sends the record to the old
		// bucket.
		Bucket b = bucket;
		synchronized (b) {
			b.count.incrementAndGet();
			b.timesum += tx.elapsed;
			if (error)
				b.error++;
			if (tx.apdex == 2)
				b.count_satisfied++;
			else if (tx.apdex == 1)
				b.count_tolerated++;
			b.dbcSum += tx.dbcTime;
			b.sqlSum += tx.sqlTime;
			b.httpcSum += tx.httpcTime;
		}
		b.hitmap.add(tx.elapsed);

		if (ConfFastPerf.fast_perf_enabled) {
			if (error)
				MxService.addErr(tx.elapsed);
			else
				MxService.addApdex(tx.elapsed, tx.apdex);
		}
		if (conf.tx_caller_meter_enabled) {
			addCaller(tx, error);
		}
	}

	/**
	 * Callers of this project are counted by agent id, callers of other projects by (project,
	 * agent); with tx_caller_meter_pkind_enabled every known caller kind is counted as well.
	 * Transactions without a caller go to unknown.
	 */
	private void addCaller(TxRecord tx, boolean error) {
		if (tx.mcaller_pcode == 0) {
			// unknown is guarded by this, the same lock resetStat takes when replacing it.
			synchronized (this) {
				add(unknown, tx, error);
			}
			return;
		}
		if (tx.mcaller_pcode == Configure.PCODE) {
			// Each caller table is locked on itself.
			synchronized (statByOID) {
				BucketSimple s = statByOID.get(tx.mcaller_oid);
				if (s == null) {
					s = new BucketSimple();
					statByOID.put(tx.mcaller_oid, s);
				}
				add(s, tx, error);
			}
		} else {
			POID key = new POID(tx.mcaller_pcode, tx.mcaller_oid);
			synchronized (statByPOID) {
				BucketSimple s = statByPOID.get(key);
				if (s == null) {
					s = new BucketSimple();
					statByPOID.put(key, s);
				}
				add(s, tx, error);
			}
		}
		// Counted by kind in addition to the agent or project table, so one transaction can be in
		// two tables.
		if (conf.tx_caller_meter_pkind_enabled && tx.mcaller_okind != 0) {
			PKIND key = new PKIND(tx.mcaller_pcode, tx.mcaller_okind);
			synchronized (statByPKIND) {
				BucketSimple s = statByPKIND.get(key);
				if (s == null) {
					s = new BucketSimple();
					statByPKIND.put(key, s);
				}
				add(s, tx, error);
			}
		}
	}

	private static void add(BucketSimple s, TxRecord tx, boolean error) {
		s.count++;
		s.timesum += tx.elapsed;
		if (error)
			s.error++;
	}

	/**
	 * Swaps in an empty bucket and returns the filled one.
	 */
	public Bucket getAndResetBucket() {
		// No lock: writers that already read the old bucket still add to it after the swap.
		Bucket old = bucket;
		bucket = new Bucket();
		return old;
	}

	public void resetStat() {
		statByOID.clear();
		statByPKIND.clear();
		statByPOID.clear();
		synchronized (this) {
			unknown = new BucketSimple();
		}
	}
}
