/*
 * Runs one daemon thread that sends hash-to-text records to the server in TextPack batches.
 * Callers go through HashedData instances, one per text type. Each has a bounded set of sent
 * hashes that stops a text from being queued again while its hash is in the set. The thread drains
 * a bounded RequestQueue and sends the batch at about 100 KB of text, or after 5 seconds once a
 * TCP session has connected. On a day change or a changed text_reset it clears every sent set, so
 * all texts go out anew.
 */
package valvadex.agent.data;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.net.TcpSession;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.TextPack;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntLinkedSet;
import valvadex.util.RequestQueue;
import valvadex.util.StringKeyLinkedMap;

public class DataTextAgent extends Thread {
	private static DataTextAgent instance = null;

	/**
	 * Lazily creates and starts the single thread; since every HashedData add calls this, the
	 * first queued text starts it.
	 */
	public static synchronized DataTextAgent getInstance() {
		if (instance == null) {
			instance = new DataTextAgent();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	final Configure conf = Configure.getInstance();

	/**
	 * Field initializers, including queue declared below, run before this body, so queue already
	 * exists here with capacity 200.
	 */
	public DataTextAgent() {
		queue.setCapacity(conf.text_queue_size);
		ConfObserver.add("DataTextAgent", new Runnable() {
			public void run() {
				queue.setCapacity(conf.text_queue_size);
			}
		});
	}

	private RequestQueue<TextPack.TextRec> queue = new RequestQueue<TextPack.TextRec>(200);

	/**
	 * Time of the last overflow warning, limiting it to one per 10 seconds.
	 */
	long last_log;

	/**
	 * When put reports failure the record is not queued.
	 */
	public void add(byte type, int hash, String text) {
		boolean ok = queue.put(new TextPack.TextRec(type, hash, text));
		if (!ok) {
			long now = System.currentTimeMillis();
			if (now - last_log >= 10000) {
				last_log = now;
				Logger.println("Overflow text-queue size=" + queue.size() + ", please increase \"conf.text_queue_size\"");
			}
		}
	}

	public void add(byte type, int hash, int cipher, byte[] param1, byte[] param2) {
		queue.put(new TextPack.TextRec(type, hash, new TextPack.SqlParam(cipher, param1, param2)));
	}

	/**
	 * Batch filled by the run thread; bufferedLength sums r.text.length() of buffered records and
	 * triggers a send at BUFFERED_MAX, 102400.
	 */
	TextPack bufferPack = new TextPack();
	int bufferedLength = 0;
	final static int BUFFERED_MAX = 100 * 1024;

	/**
	 * Clears every type's sent set so texts are queued again, then runs each registered reset
	 * hook.
	 */
	public void reset() {
		Enumeration<HashedData> e = hashedDataTable.values();
		while (e.hasMoreElements()) {
			HashedData hd = e.nextElement();
			hd.sent.clear();
		}
		Enumeration<Runnable> en = resets.values();
		while (en.hasMoreElements()) {
			en.nextElement().run();
		}
	}

	/**
	 * Whole DAY_MILLIS spans since the epoch, so the result changes once per day; two full spans
	 * give 2.
	 */
	private long getDate(long now) {
		return now / DateUtil.DAY_MILLIS;
	}

	public void run() {
		Configure conf = Configure.getInstance();
		int text_reset = conf.text_reset;
		long last_date = getDate(DateUtil.now());
		while (true) {
			// Waits at most 1000 ms, so the timing checks below still run about once a second when
			// nothing arrives.
			TextPack.TextRec r = queue.get(1000);
			try {
				if (r != null) {
					bufferPack.records.add(r);
					bufferedLength += r.text.length();
					if (bufferedLength >= BUFFERED_MAX) {
						send();
					}
				}
				long now = DateUtil.now();
				// Until a connection time exists, last_sent keeps moving forward and buffered text
				// waits. After connecting, a non-empty buffer is flushed once 5000 ms have passed
				// since the last send.
				if (TcpSession.last_connected_time > 0 && bufferedLength > 0) {
					if (now - last_sent >= 5000) {
						send();
					}
				} else {
					last_sent = now;
				}
				long today = getDate(now);
				// Flushes before reset() so records queued under the old sent sets go out before
				// the sets are cleared.
				if (last_date != today || text_reset != conf.text_reset) {
					last_date = today;
					text_reset = conf.text_reset;
					if (bufferedLength > 0) {
						send();
					}
					reset();
				}
			} catch (Throwable e) {
				// Errors are kept in a system property rather than ending the loop.
				System.setProperty("valvadex.error.text", DateUtil.timestamp() + " " + e);
			}
		}

	}

	long last_sent = DateUtil.now();

	private void send() {
		last_sent = DateUtil.now();
		if (conf.text_zip_enabled) {
			DataPackSender.sendZip(bufferPack);
		} else {
			DataPackSender.send(bufferPack);
		}
		// A new pack is made rather than clearing the old one, so the object handed to
		// DataPackSender is not changed afterwards.
		bufferPack = new TextPack();
		bufferedLength = 0;
	}

	/**
	 * Filled by the HashedData constructor; static fields initialize in textual order, so this
	 * must stay above the HashedData fields below.
	 */
	private static IntKeyLinkedMap<HashedData> hashedDataTable = new IntKeyLinkedMap<HashedData>();

	/**
	 * Does nothing for a type byte with no HashedData.
	 */
	public static void append(byte type, int hash, String text) {
		HashedData hd = hashedDataTable.get(type);
		if (hd != null) {
			hd.add(hash, text);
		}
	}

	public static HashedData DBC = new HashedData((byte) 3, 1000);
	private static HashedData METHOD = new HashedData((byte) 6, 5000);
	public static HashedData HTTPC_URL = new HashedData((byte) 4, 2000);
	public static HashedData HTTPC_HOST = new HashedData((byte) 10, 2000);
	public static HashedData ERROR = new HashedData((byte) 5, 1000);
	public static HashedData SERVICE = new HashedData((byte) 1, 2000);
	public static HashedData SQL = new HashedData((byte) 2, 2000);
	public static HashedData STACK = new HashedData((byte) 7, 20000);
	public static HashedData MESSAGE = new HashedData((byte) 11, 2000);
	public static HashedData USERAGENT = new HashedData((byte) 9, 1000);
	public static HashedData REFERER = new HashedData((byte) 8, 1000);
	public static HashedData LOGIN = new HashedData((byte) 18, 1000);
	public static HashedData SQL_PARAM = new HashedData((byte) 19, 1000);
	public static HashedData HTTP_DOMAIN = new HashedData((byte) 20, 1000);
	public static HashedData MTRACE_SPEC = new HashedData((byte) 53, 1000);
	public static HashedData MTRACE_CALLER_URL = new HashedData((byte) 54, 2000);
	public static HashedData ADDIN_AID_NAME = new HashedData((byte) 55, 500);
	public static HashedData ADDIN_CID_NAME = new HashedData((byte) 56, 200);

	/**
	 * Tracks which hashes of one type were already queued; sent is capped by setMax(n), and a hash
	 * no longer in it is queued again on the next add.
	 */
	public static class HashedData {
		private byte type;
		private final IntLinkedSet sent;

		public HashedData(byte type, int n) {
			this.type = type;
			this.sent = new IntLinkedSet().setMax(n);
			hashedDataTable.put(type, this);
		}

		/**
		 * The hash is marked sent before queueing, so a record the full queue refuses is not
		 * retried until the set is cleared.
		 */
		public void add(int hash, String text) {
			if (sent.contains(hash) == false) {
				sent.put(hash);
				getInstance().add(type, hash, text);
			}
		}

		/**
		 * Same as add, but returns true only when the text was newly queued.
		 */
		public boolean addOk(int hash, String text) {
			if (sent.contains(hash) == false) {
				sent.put(hash);
				getInstance().add(type, hash, text);
				return true;
			}
			return false;
		}

		public void add(int hash, StackTraceElement text) {
			if (sent.contains(hash) == false) {
				sent.put(hash);
				getInstance().add(type, hash, text.toString());
			}
		}

		public boolean addOk(int hash, StackTraceElement text) {
			if (sent.contains(hash) == false) {
				sent.put(hash);
				getInstance().add(type, hash, text.toString());
				return true;
			}
			return false;
		}

		public void add(int hash, int cipher, byte[] param1, byte[] param2) {
			if (sent.contains(hash) == false) {
				sent.put(hash);
				getInstance().add(type, hash, cipher, param1, param2);
			}
		}
	}

	/**
	 * Holds up to 10000 method names while no connection time exists.
	 */
	public static IntKeyLinkedMap<String> keep_method_before_boot = new IntKeyLinkedMap<String>().setMax(10000);

	public static void addMethod(int fullname_hash, String fullname) {
		if (TcpSession.last_connected_time == 0) {
			keep_method_before_boot.put(fullname_hash, fullname);
		} else {
			METHOD.add(fullname_hash, fullname);
		}
	}

	/**
	 * Passes buffered names through METHOD, which skips hashes already sent, then empties the
	 * buffer.
	 */
	public static void sendMethodAfterBoot() {
		if (keep_method_before_boot.size() == 0)
			return;

		Enumeration<IntKeyLinkedMap.IntKeyLinkedEntry<String>> en = keep_method_before_boot.entries();
		while (en.hasMoreElements()) {
			IntKeyLinkedMap.IntKeyLinkedEntry<String> m = en.nextElement();
			METHOD.add(m.getKey(), m.getValue());
		}
		keep_method_before_boot.clear();
	}

	/**
	 * Queues without any sent-set check, so each call queues the text again; the hash is returned
	 * for the caller to reference.
	 */
	public static int send(byte type, String text) {
		int hash = HashUtil.hash(text);
		getInstance().add(type, hash, text);
		return hash;
	}

	/**
	 * Named hooks run by reset(), at most 20.
	 */
	public static StringKeyLinkedMap<Runnable> resets = new StringKeyLinkedMap<Runnable>().setMax(20);
	public static IntKeyLinkedMap<String> DbcUrlMap = new IntKeyLinkedMap<String>(1023, 1f).setMax(500);

	/**
	 * Queues the URL text once per hash and also keeps it in DbcUrlMap, capped at 500 entries, for
	 * lookup by hash.
	 */
	public static void dbc(int dbc_hash, String url) {
		DBC.add(dbc_hash, url);
		DbcUrlMap.put(dbc_hash, url);
	}
}
