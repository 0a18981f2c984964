/*
 * Sends the outgoing-call records of one interval after the common pack header: the record count,
 * then eight decimals per record. read rebuilds HttpcRec objects from them in the same order.
 */
package valvadex.lang.pack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Outgoing HTTP call statistics of one interval per (service, url, host, port).
 */
public class StatHttpcPack extends AbstractPack {
	public List<HttpcRec> records = new ArrayList<HttpcRec>();

	public short getPackType() {
		return STAT_HTTPC;
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later changes to it show up in write.
	 */
	public StatHttpcPack setRecords(List<HttpcRec> records) {
		this.records = records;
		return this;
	}

	public void write(DataOutputX out) {
		super.write(out);
		// The count goes first so the reader knows how many eight-field records follow; an empty
		// list writes only 0.
		out.writeDecimal(records.size());
		for (int i = 0; i < records.size(); i++) {
			HttpcRec r = records.get(i);
			out.writeDecimal(r.service);
			out.writeDecimal(r.url);
			out.writeDecimal(r.host);
			out.writeDecimal(r.port);
			out.writeDecimal(r.count);
			out.writeDecimal(r.error);
			out.writeDecimal(r.time_sum);
			out.writeDecimal(r.time_max);
		}
	}

	public void read(DataInputX in) throws IOException {
		super.read(in);
		int n = (int) in.readDecimal();
		// A fresh list sized to the count replaces the old one, so read never merges with existing
		// records.
		records = new ArrayList<HttpcRec>(n);
		for (int i = 0; i < n; i++) {
			HttpcRec r = new HttpcRec();
			r.service = (int) in.readDecimal();
			r.url = (int) in.readDecimal();
			r.host = (int) in.readDecimal();
			r.port = (int) in.readDecimal();
			r.count = (int) in.readDecimal();
			r.error = (int) in.readDecimal();
			// time_sum is the only field kept as a long; all the others are narrowed to int.
			r.time_sum = in.readDecimal();
			r.time_max = (int) in.readDecimal();
			records.add(r);
		}
	}

	public static class HttpcRec {
		public int service;
		public int url;
		public int host;
		public int port;
		public int count;
		public int error;
		public long time_sum;
		public int time_max;
	}
}
