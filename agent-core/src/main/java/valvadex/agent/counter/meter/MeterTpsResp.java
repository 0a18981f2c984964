package valvadex.agent.counter.meter;

/**
 * Moving average of tps and response time over the most recent samples, one sample per counter
 * interval.
 */
public class MeterTpsResp {
	public static class Bucket {
		public double tps;
		public double rtime;
	}

	private static final int MAX = 60;

	private final double[] tps = new double[MAX];
	private final double[] rtime = new double[MAX];
	private int next;
	private int size;

	public synchronized void add(double tps, double rtime) {
		this.tps[next] = tps;
		this.rtime[next] = rtime;
		// Ring of 60 slots; the 61st sample overwrites the oldest.
		next = (next + 1) % MAX;
		if (size < MAX)
			size++;
	}

	/**
	 * Averages the last n samples, or all of them while fewer have been added; zeros before the
	 * first sample.
	 */
	public synchronized Bucket getAvg(int n) {
		Bucket b = new Bucket();
		// n above 60 is capped; n of 0 or less returns zeros.
		int cnt = Math.min(Math.min(n, size), MAX);
		if (cnt <= 0)
			return b;
		for (int i = 1; i <= cnt; i++) {
			// Walks back from the newest. With next = 2 and cnt = 4, slots 1, 0, 59 and 58.
			int x = (next - i + MAX) % MAX;
			b.tps += tps[x];
			b.rtime += rtime[x];
		}
		b.tps /= cnt;
		b.rtime /= cnt;
		return b;
	}
}
