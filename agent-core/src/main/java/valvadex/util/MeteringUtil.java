package valvadex.util;

import valvadex.lang.H1;

/**
 * Ring of buckets, one slot per second. reset(time, bucket) stores a closed bucket in the slot of
 * its second and clears the slots of the seconds skipped since the previous call, so
 * search(n, handler) sees the buckets of the last n seconds, newest first, cleared ones included.
 */
public abstract class MeteringUtil<T> {
	private static final int SLOTS = 60;

	private final Object[] slots = new Object[SLOTS];
	private long last = -1;

	protected abstract T create();

	protected abstract void clear(T bucket);

	public synchronized void reset(long time, T bucket) {
		// Slots hold whole seconds, so times of 5000 and 5999 ms share slot 5.
		long sec = time / 1000;
		// After a clock step backwards every other slot is stale.
		long from = sec < last ? sec - SLOTS + 1 : Math.max(last + 1, sec - SLOTS + 1);
		// At most 59 skipped seconds are cleared. With last 10 and sec 100, from is 41 and seconds
		// 41..99 are cleared.
		for (long s = from; s < sec; s++) {
			clear(slot(s));
		}
		// The given bucket replaces the slot object, so any bucket that create() made there is
		// dropped.
		slots[index(sec)] = bucket;
		last = sec;
	}

	/**
	 * An exception from the handler skips that bucket only.
	 */
	public synchronized void search(int count, H1<T> handler) {
		if (last < 0) {
			return;
		}
		// Counts above 60 are capped, because older seconds would reuse the slots of newer ones.
		for (int i = 0; i < count && i < SLOTS; i++) {
			try {
				handler.process(slot(last - i));
			} catch (Exception e) {
			}
		}
	}

	@SuppressWarnings("unchecked")
	private T slot(long sec) {
		int i = index(sec);
		if (slots[i] == null) {
			slots[i] = create();
		}
		return (T) slots[i];
	}

	private static int index(long sec) {
		// Adding SLOTS keeps the index non-negative for negative seconds, e.g. -1 maps to 59.
		return (int) ((sec % SLOTS + SLOTS) % SLOTS);
	}
}
