package valvadex.util;

import java.util.LinkedList;

/**
 * Bounded FIFO between producer threads and a consumer thread. put never blocks: it refuses the
 * item when the queue holds capacity items. get waits for an item.
 */
public class RequestQueue<V> {
	private final LinkedList<V> queue = new LinkedList<V>();
	private int capacity;

	public RequestQueue(int capacity) {
		this.capacity = capacity;
	}

	public synchronized boolean put(V item) {
		if (queue.size() >= capacity) {
			return false;
		}
		queue.add(item);
		// Wakes every waiting get. Each one rechecks isEmpty, so only one of them takes the item.
		notifyAll();
		return true;
	}

	/**
	 * Waits as long as it takes for an item.
	 */
	public synchronized V get() {
		while (queue.isEmpty()) {
			// wait(0) has no timeout. The loop covers wakeups that find no item, including
			// interrupted ones.
			waitFor(0);
		}
		return queue.removeFirst();
	}

	/**
	 * Waits at most timeoutMillis for an item; null when none came.
	 */
	public synchronized V get(long timeoutMillis) {
		// The deadline uses monotonic nanoTime, so wall-clock changes neither shorten nor stretch
		// the wait.
		long end = System.nanoTime() / 1000000L + timeoutMillis;
		long left = timeoutMillis;
		// A timeout of zero or less returns at once, with an item only if one is already queued.
		while (queue.isEmpty() && left > 0) {
			waitFor(left);
			left = end - System.nanoTime() / 1000000L;
		}
		return queue.isEmpty() ? null : queue.removeFirst();
	}

	private void waitFor(long millis) {
		try {
			// An interrupt only ends this wait, and the loop in the caller decides whether to wait
			// again.
			wait(millis);
		} catch (InterruptedException e) {
		}
	}

	public synchronized int size() {
		return queue.size();
	}

	/**
	 * A smaller capacity keeps the items already queued; it only refuses new ones until the queue
	 * is below it.
	 */
	public synchronized void setCapacity(int capacity) {
		this.capacity = capacity;
	}
}
