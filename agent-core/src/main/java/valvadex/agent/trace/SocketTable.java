package valvadex.agent.trace;

import valvadex.util.LongKeyLinkedMap;

/**
 * Remote endpoints this JVM connected to, with the service and transaction of the last
 * connection; connections made outside a transaction carry 0 for both. The oldest endpoint is
 * dropped beyond 1000.
 */
public class SocketTable {
	private static class Info {
		byte[] ipaddr;
		int port;
		int count;
		int service;
		long txid;
		long time;
	}

	private static LongKeyLinkedMap<Info> table = new LongKeyLinkedMap<Info>().setMax(1000);

	public static void add(byte[] ipaddr, int port, int serviceHash, long txid) {
		long key = ((long) toInt(ipaddr) << 32) | (port & 0xffffffffL);
		synchronized (table) {
			Info info = table.get(key);
			if (info == null) {
				info = new Info();
				// The address array is kept by reference.
				info.ipaddr = ipaddr;
				info.port = port;
				table.put(key, info);
			}
			info.count++;
			info.time = System.currentTimeMillis();
			// A connection made outside a transaction keeps the service and txid of the last one
			// made inside a transaction.
			if (serviceHash != 0 || txid != 0) {
				info.service = serviceHash;
				info.txid = txid;
			}
		}
	}

	private static int toInt(byte[] ip) {
		if (ip == null || ip.length < 4)
			return 0;
		// Only the last four bytes are used, so IPv6 addresses that differ only in earlier bytes
		// share a key.
		int n = ip.length - 4;
		return ((ip[n] & 0xff) << 24) | ((ip[n + 1] & 0xff) << 16) | ((ip[n + 2] & 0xff) << 8) | (ip[n + 3] & 0xff);
	}
}
