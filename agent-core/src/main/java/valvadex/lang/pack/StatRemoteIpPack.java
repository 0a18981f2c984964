/*
 * Sends one int-to-int count table after the common pack header. writeTable and readTable define
 * its layout, a count followed by key/value pairs, and StatUserAgentPack uses the same pair of
 * methods.
 */
package valvadex.lang.pack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.IntIntLinkedMap;

/**
 * Request count per client IPv4 address (as int) for one interval.
 */
public class StatRemoteIpPack extends AbstractPack {
	/**
	 * Keys are the client addresses as ints and values are their request counts.
	 */
	public IntIntLinkedMap remoteIps = new IntIntLinkedMap();

	public short getPackType() {
		return STAT_REMOTE_IP;
	}

	public void write(DataOutputX out) {
		super.write(out);
		writeTable(out, remoteIps);
	}

	public void read(DataInputX in) throws IOException {
		super.read(in);
		remoteIps = readTable(in);
	}

	// count, then key and value of each entry; entries are copied first so the count matches
	static void writeTable(DataOutputX out, IntIntLinkedMap table) {
		List<IntIntLinkedMap.IntIntLinkedEntry> list = new ArrayList<IntIntLinkedMap.IntIntLinkedEntry>();
		Enumeration<IntIntLinkedMap.IntIntLinkedEntry> en = table.entries();
		while (en.hasMoreElements())
			list.add(en.nextElement());
		// An empty table writes only 0 and no pairs.
		out.writeDecimal(list.size());
		for (int i = 0; i < list.size(); i++) {
			out.writeDecimal(list.get(i).getKey());
			out.writeDecimal(list.get(i).getValue());
		}
	}

	/**
	 * Returns a new map, so read replaces remoteIps and never merges into it; values are narrowed
	 * to int as they are put.
	 */
	static IntIntLinkedMap readTable(DataInputX in) throws IOException {
		int n = (int) in.readDecimal();
		IntIntLinkedMap table = new IntIntLinkedMap();
		for (int i = 0; i < n; i++) {
			int key = (int) in.readDecimal();
			table.put(key, (int) in.readDecimal());
		}
		return table;
	}
}
