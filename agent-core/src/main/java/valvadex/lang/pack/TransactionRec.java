/*
 * Holds one service's counters for an interval and encodes them as a fixed sequence of seventeen
 * decimals. write and read list the fields in the same order, and that order is the whole format.
 */
package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Statistics of one service (hash = service hash) for one interval. time_std is the sum of squared
 * elapsed times; time_min 0 means unset. profiled is the agent's own sampling flag and is not sent.
 */
public class TransactionRec {
	public int hash;
	public int count;
	public int error;
	public long time_sum;
	public int time_max;
	public int time_min;
	public long time_std;
	public int apdex_satisfied;
	public int apdex_tolerated;
	public int sql_count;
	public long sql_time;
	public int sql_fetch;
	public long sql_fetch_time;
	public int httpc_count;
	public long httpc_time;
	public long malloc_sum;
	public long cpu_sum;
	/**
	 * profiled is neither written nor read, so a decoded record always has it false.
	 */
	public boolean profiled;

	/**
	 * Nothing marks where a record ends, so adding or reordering a field here also requires the
	 * same change in read.
	 */
	public void write(DataOutputX out) {
		out.writeDecimal(hash);
		out.writeDecimal(count);
		out.writeDecimal(error);
		// time_sum, time_std, sql_time, sql_fetch_time, httpc_time, malloc_sum and cpu_sum are the
		// long fields; every other field is an int.
		out.writeDecimal(time_sum);
		out.writeDecimal(time_max);
		out.writeDecimal(time_min);
		out.writeDecimal(time_std);
		out.writeDecimal(apdex_satisfied);
		out.writeDecimal(apdex_tolerated);
		out.writeDecimal(sql_count);
		out.writeDecimal(sql_time);
		out.writeDecimal(sql_fetch);
		out.writeDecimal(sql_fetch_time);
		out.writeDecimal(httpc_count);
		out.writeDecimal(httpc_time);
		out.writeDecimal(malloc_sum);
		out.writeDecimal(cpu_sum);
	}

	/**
	 * Returns this so callers can construct and fill a record in a single expression.
	 */
	public TransactionRec read(DataInputX in) throws IOException {
		hash = (int) in.readDecimal();
		count = (int) in.readDecimal();
		error = (int) in.readDecimal();
		time_sum = in.readDecimal();
		time_max = (int) in.readDecimal();
		time_min = (int) in.readDecimal();
		// time_std keeps its full long value; only the int fields are narrowed.
		time_std = in.readDecimal();
		apdex_satisfied = (int) in.readDecimal();
		apdex_tolerated = (int) in.readDecimal();
		sql_count = (int) in.readDecimal();
		sql_time = in.readDecimal();
		sql_fetch = (int) in.readDecimal();
		sql_fetch_time = in.readDecimal();
		httpc_count = (int) in.readDecimal();
		httpc_time = in.readDecimal();
		malloc_sum = in.readDecimal();
		cpu_sum = in.readDecimal();
		return this;
	}
}
