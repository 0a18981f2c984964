/*
 * Sends the error records of one interval after the common pack header: the record count, then
 * five decimals per record in a fixed order. read rebuilds ErrorRec objects from them in that same
 * order.
 */
package valvadex.lang.pack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Error counts of one interval per (error class, service).
 */
public class StatErrorPack extends AbstractPack {
	public List<ErrorRec> records = new ArrayList<ErrorRec>();

	public short getPackType() {
		return STAT_ERROR;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show up in the next write.
	 */
	public StatErrorPack setRecords(List<ErrorRec> records) {
		this.records = records;
		return this;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(records.size());
		for (int i = 0; i < records.size(); i++) {
			ErrorRec r = records.get(i);
			out.writeDecimal(r.classHash);
			out.writeDecimal(r.service);
			out.writeDecimal(r.msg);
			out.writeDecimal(r.count);
			out.writeDecimal(r.snapSeq);
		}
	}

	public void read(DataInputX in) throws IOException {
		super.read(in);
		// The leading count tells how many five-field records follow and also sets the new list's
		// initial capacity; an empty list is sent as just 0.
		int n = (int) in.readDecimal();
		records = new ArrayList<ErrorRec>(n);
		for (int i = 0; i < n; i++) {
			ErrorRec r = new ErrorRec();
			r.classHash = (int) in.readDecimal();
			r.service = (int) in.readDecimal();
			r.msg = (int) in.readDecimal();
			r.count = (int) in.readDecimal();
			// snapSeq stays a long; the other four fields are narrowed to int.
			r.snapSeq = in.readDecimal();
			records.add(r);
		}
	}

	/**
	 * snapSeq is the ErrorSnapPack1.seq sent for this record, 0 when none was sent.
	 */
	public static class ErrorRec {
		public int classHash;
		public int service;
		public int msg;
		public int count;
		public long snapSeq;
	}
}
