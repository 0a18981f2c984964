/*
 * Sends the SQL records of one interval after the common pack header: the record count, then seven
 * decimals per record. read rebuilds SqlRec objects from them in the same order.
 */
package valvadex.lang.pack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * SQL statistics of one interval per (service, dbc, sql) hash triple.
 */
public class StatSqlPack extends AbstractPack {
	public List<SqlRec> records = new ArrayList<SqlRec>();

	public short getPackType() {
		return STAT_SQL;
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later changes to it show up in write.
	 */
	public StatSqlPack setRecords(List<SqlRec> records) {
		this.records = records;
		return this;
	}

	public void write(DataOutputX out) {
		super.write(out);
		// The count goes first so the reader knows how many seven-field records follow; an empty
		// list writes only 0.
		out.writeDecimal(records.size());
		for (int i = 0; i < records.size(); i++) {
			SqlRec r = records.get(i);
			out.writeDecimal(r.service);
			out.writeDecimal(r.dbc);
			out.writeDecimal(r.sql);
			out.writeDecimal(r.count);
			out.writeDecimal(r.error);
			out.writeDecimal(r.time_sum);
			out.writeDecimal(r.time_max);
		}
	}

	public void read(DataInputX in) throws IOException {
		super.read(in);
		int n = (int) in.readDecimal();
		// A fresh list sized to the count replaces the old one, so earlier records are dropped
		// rather than merged.
		records = new ArrayList<SqlRec>(n);
		for (int i = 0; i < n; i++) {
			SqlRec r = new SqlRec();
			r.service = (int) in.readDecimal();
			r.dbc = (int) in.readDecimal();
			r.sql = (int) in.readDecimal();
			r.count = (int) in.readDecimal();
			r.error = (int) in.readDecimal();
			// time_sum is the only field kept as a long; all the others are narrowed to int.
			r.time_sum = in.readDecimal();
			r.time_max = (int) in.readDecimal();
			records.add(r);
		}
	}

	public static class SqlRec {
		public int service;
		public int dbc;
		public int sql;
		public int count;
		public int error;
		public long time_sum;
		public int time_max;
	}
}
