package valvadex.agent.net;

import valvadex.agent.Configure;
import valvadex.agent.Cypher;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.io.DataOutputX;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.AbstractPack;
import valvadex.util.RequestQueue;

/**
 * Queues packs for the collector and sends them from two daemon threads, so callers on
 * application threads return at once; a full queue drops the pack. add() uses queue 1
 * (net_send_queue1_size), addProfile() queue 2 (net_send_queue2_size) for bulky data, so profiles
 * never hold up counters.
 *
 * Frame, big-endian: byte level, int plain length, int payload length, payload. The payload is
 * DataOutputX.toBytes(pack) protected by level with SecurityMaster's Cypher: 1 = hide (XOR),
 * 2 = encrypt (AES, zero-padded, hence the plain length), any other level = plain. Without an
 * access key there is no Cypher, the payload is plain and the level written is 0.
 */
public class TcpRequestMgr {

	private static TcpRequestMgr instance;

	public static synchronized TcpRequestMgr getInstance() {
		if (instance == null) {
			instance = new TcpRequestMgr();
		}
		return instance;
	}

	private final Configure conf = Configure.getInstance();
	private final Sender queue1;
	private final Sender queue2;

	private TcpRequestMgr() {
		// Each Sender starts its thread in its constructor, so both queues are live once the
		// singleton exists.
		queue1 = new Sender("ValvaDex-TcpSend-1", conf.net_send_queue1_size);
		queue2 = new Sender("ValvaDex-TcpSend-2", conf.net_send_queue2_size);
		// Queue capacities follow configuration reloads without restarting the threads.
		ConfObserver.add("TcpRequestMgr", new Runnable() {
			public void run() {
				queue1.queue.setCapacity(conf.net_send_queue1_size);
				queue2.queue.setCapacity(conf.net_send_queue2_size);
			}
		});
	}

	public void add(int level, boolean flush, AbstractPack pack) {
		queue1.put(level, flush, pack);
	}

	public void addProfile(int level, boolean flush, AbstractPack pack) {
		queue2.put(level, flush, pack);
	}

	private static class Request {
		final int level;
		final boolean flush;
		final AbstractPack pack;

		Request(int level, boolean flush, AbstractPack pack) {
			this.level = level;
			this.flush = flush;
			this.pack = pack;
		}
	}

	private class Sender extends Thread {
		final RequestQueue<Request> queue;

		Sender(String name, int capacity) {
			queue = new RequestQueue<Request>(capacity);
			setName(name);
			setDaemon(true);
			start();
		}

		void put(int level, boolean flush, AbstractPack pack) {
			// Null packs are ignored. A full queue drops the pack and logs it, so the caller never
			// blocks.
			if (pack == null)
				return;
			if (queue.put(new Request(level, flush, pack)) == false) {
				Logger.println(getName(), 10, "send queue full (" + queue.size() + "), pack dropped: "
						+ pack.getClass().getSimpleName());
			}
		}

		public void run() {
			TcpSession session = TcpSession.getInstance();
			while (true) {
				try {
					// Nothing is taken from the queue while disconnected, so packs wait there
					// until the queue fills. The 1-second waits keep the loop turning.
					if (session.waitForConnection(1000) == false)
						continue;
					Request r = queue.get(1000);
					if (r != null) {
						send(session, r);
					}
				} catch (Throwable t) {
					// A pack whose send failed is lost. The next pack is tried once a connection
					// is back.
					Logger.println(getName(), 10, "send failed: " + t);
				}
			}
		}

		private void send(TcpSession session, Request r) throws Exception {
			byte[] plain = DataOutputX.toBytes(r.pack);
			// The limit applies to the unprotected bytes, before hide or encryption.
			if (plain.length > conf.net_send_max_bytes) {
				Logger.println(getName(), 10, r.pack.getClass().getSimpleName() + " of " + plain.length
						+ " bytes is over net_send_max_bytes, dropped");
				return;
			}
			Cypher cypher = SecurityMaster.getInstance().cypher;
			// Level 0 is written without a Cypher, matching ServerRequest.unprotect, which then
			// passes the payload through.
			int level = cypher == null ? 0 : r.level;
			byte[] payload;
			switch (level) {
			case 1:
				payload = cypher.hide(plain);
				break;
			case 2:
				payload = cypher.encrypt(plain);
				break;
			default:
				payload = plain;
				break;
			}
			if (payload == null) {
				Logger.println(getName(), 10, "cypher failed at level " + level + ", pack dropped");
				return;
			}
			// Flushes when asked or when the queue is drained, so a burst of packs goes out with
			// fewer flushes.
			session.write(level, plain.length, payload, r.flush || queue.size() == 0);
		}
	}
}
