/*
 * Sends a user-agent count table after the common pack header, using the same count-then-pairs
 * layout as StatRemoteIpPack.
 */
package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.IntIntLinkedMap;

/**
 * Request count per user-agent hash for one interval.
 */
public class StatUserAgentPack extends AbstractPack {
	public IntIntLinkedMap userAgents = new IntIntLinkedMap();

	public short getPackType() {
		return STAT_USER_AGENT;
	}

	public void write(DataOutputX out) {
		super.write(out);
		StatRemoteIpPack.writeTable(out, userAgents);
	}

	public void read(DataInputX in) throws IOException {
		super.read(in);
		// Replaces the map with a newly read one instead of merging into it.
		userAgents = StatRemoteIpPack.readTable(in);
	}
}
