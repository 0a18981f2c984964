package valvadex.agent.counter.meter;

import valvadex.agent.Configure;
import valvadex.util.IntKeyLinkedMap;

/**
 * Outgoing-call meter of the current interval: count, errors and time in total and, with
 * httpc_host_meter_enabled, per target host.
 */
public class MeterHTTPC {
	private static MeterHTTPC instance;

	public static synchronized MeterHTTPC getInstance() {
		if (instance == null) {
			instance = new MeterHTTPC();
		}
		return instance;
	}

	public static class Bucket {
		public int count;
		public int error;
		public long timesum;
		public IntKeyLinkedMap<Bucket> byHost;
	}

	private Configure conf = Configure.getInstance();
	private Bucket bucket = newBucket();

	public synchronized void add(int host, int elapsed, boolean error) {
		Bucket b = bucket;
		// The total always counts; a host bucket only with the flag on and a non-zero host.
		add(b, elapsed, error);
		if (conf.httpc_host_meter_enabled && host != 0) {
			Bucket h = b.byHost.get(host);
			if (h == null) {
				// Host buckets get no byHost table of their own.
				h = new Bucket();
				b.byHost.put(host, h);
			}
			add(h, elapsed, error);
		}
	}

	/**
	 * Hands over the interval's figures and starts a new interval.
	 */
	public synchronized Bucket getAndResetBucket() {
		// Same lock as add, so each call lands wholly in one interval.
		Bucket old = bucket;
		bucket = newBucket();
		return old;
	}

	private static void add(Bucket b, int elapsed, boolean error) {
		b.count++;
		b.timesum += elapsed;
		if (error)
			b.error++;
	}

	private static Bucket newBucket() {
		Bucket b = new Bucket();
		// Each interval gets its own host table, capped at 500 hosts.
		b.byHost = new IntKeyLinkedMap<Bucket>().setMax(500);
		return b;
	}
}
