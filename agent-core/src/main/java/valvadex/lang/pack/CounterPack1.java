/*
 * Holds one interval's process, memory, GC, connection-pool, transaction and caller-group figures
 * and serializes them after the common pack header. write and read walk the fields in the same
 * fixed order, so adding, removing or moving a field means changing both methods together. The
 * trailing caller data comes in four parts: an optional TxMeter behind a boolean flag, then three
 * maps written through private helpers, each as a count followed by its entries, with -1 meaning
 * the map is null. TxMeter serializes itself and returns itself from read, so one meter can be
 * built and filled in a single expression.
 */
package valvadex.lang.pack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.PKIND;
import valvadex.lang.POID;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LinkedMap;

/**
 * Counter snapshot of one collect interval, filled by the counter tasks. The txcaller maps are
 * null when there is nothing to report.
 */
public class CounterPack1 extends AbstractPack {
	/**
	 * Written with writeShort as two fixed bytes, not as a compact decimal like the fields around
	 * it.
	 */
	public short apType;
	public int duration;
	public int collect_interval_ms;
	public long starttime;
	public int host_ip;
	public int containerKey;

	public int cpu_cores;
	public float metering;
	public float cpu;
	public long cputime;

	public long heap_tot;
	public long heap_use;
	public long heap_max;
	public long heap_perm;
	public int heap_pending_finalization;
	public int gc_count;
	public int gc_oldgen_count;
	public long gc_time_sum;
	public int proc_fd;
	public int proc_fd_max;
	public int db_num_active;
	public int db_num_idle;

	public int service_count;
	public int service_error;
	public long service_time_sum;
	public int apdex_satisfied;
	public int apdex_tolerated;
	public int apdex_total;
	public float tps;
	public float arrival_rate;
	public int resp_time;
	public int resp90;
	public int resp95;
	public float tx_dbc_time;
	public float tx_sql_time;
	public float tx_httpc_time;
	/**
	 * A null array stays null across write and read because writeShortArray sends -1 for it, and
	 * an empty array stays empty.
	 */
	public short[] active_tx_slice;

	public TxMeter txcaller_unknown;
	public IntKeyLinkedMap<TxMeter> txcaller_oid_meter;
	public LinkedMap<PKIND, TxMeter> txcaller_group_meter;
	public LinkedMap<POID, TxMeter> txcaller_poid_meter;

	public short getPackType() {
		return COUNTER;
	}

	public void write(DataOutputX out) {
		super.write(out);
		// From here on the field order is the wire layout, and read must mirror it field for
		// field.
		out.writeShort(apType);
		out.writeDecimal(duration);
		out.writeDecimal(collect_interval_ms);
		out.writeDecimal(starttime);
		out.writeDecimal(host_ip);
		out.writeDecimal(containerKey);

		out.writeDecimal(cpu_cores);
		// Floats are written as four raw IEEE-754 bytes each, so fractions and NaN come back
		// unchanged.
		out.writeFloat(metering);
		out.writeFloat(cpu);
		out.writeDecimal(cputime);

		out.writeDecimal(heap_tot);
		out.writeDecimal(heap_use);
		out.writeDecimal(heap_max);
		out.writeDecimal(heap_perm);
		out.writeDecimal(heap_pending_finalization);
		out.writeDecimal(gc_count);
		out.writeDecimal(gc_oldgen_count);
		out.writeDecimal(gc_time_sum);
		out.writeDecimal(proc_fd);
		out.writeDecimal(proc_fd_max);
		out.writeDecimal(db_num_active);
		out.writeDecimal(db_num_idle);

		out.writeDecimal(service_count);
		out.writeDecimal(service_error);
		out.writeDecimal(service_time_sum);
		out.writeDecimal(apdex_satisfied);
		out.writeDecimal(apdex_tolerated);
		out.writeDecimal(apdex_total);
		out.writeFloat(tps);
		out.writeFloat(arrival_rate);
		out.writeDecimal(resp_time);
		out.writeDecimal(resp90);
		out.writeDecimal(resp95);
		out.writeFloat(tx_dbc_time);
		out.writeFloat(tx_sql_time);
		out.writeFloat(tx_httpc_time);
		out.writeShortArray(active_tx_slice);

		// A boolean flag marks whether a TxMeter follows, since a TxMeter has no null encoding of
		// its own.
		out.writeBoolean(txcaller_unknown != null);
		if (txcaller_unknown != null)
			txcaller_unknown.write(out);
		writeOidMeter(out);
		writeGroupMeter(out);
		writePoidMeter(out);
	}

	public void read(DataInputX in) throws IOException {
		super.read(in);
		apType = in.readShort();
		// The casts narrow the long decimals back to the int fields they were written from.
		duration = (int) in.readDecimal();
		collect_interval_ms = (int) in.readDecimal();
		starttime = in.readDecimal();
		host_ip = (int) in.readDecimal();
		containerKey = (int) in.readDecimal();

		cpu_cores = (int) in.readDecimal();
		metering = in.readFloat();
		cpu = in.readFloat();
		cputime = in.readDecimal();

		heap_tot = in.readDecimal();
		heap_use = in.readDecimal();
		heap_max = in.readDecimal();
		heap_perm = in.readDecimal();
		heap_pending_finalization = (int) in.readDecimal();
		gc_count = (int) in.readDecimal();
		gc_oldgen_count = (int) in.readDecimal();
		gc_time_sum = in.readDecimal();
		proc_fd = (int) in.readDecimal();
		proc_fd_max = (int) in.readDecimal();
		db_num_active = (int) in.readDecimal();
		db_num_idle = (int) in.readDecimal();

		service_count = (int) in.readDecimal();
		service_error = (int) in.readDecimal();
		service_time_sum = in.readDecimal();
		apdex_satisfied = (int) in.readDecimal();
		apdex_tolerated = (int) in.readDecimal();
		apdex_total = (int) in.readDecimal();
		tps = in.readFloat();
		arrival_rate = in.readFloat();
		resp_time = (int) in.readDecimal();
		resp90 = (int) in.readDecimal();
		resp95 = (int) in.readDecimal();
		tx_dbc_time = in.readFloat();
		tx_sql_time = in.readFloat();
		tx_httpc_time = in.readFloat();
		active_tx_slice = in.readShortArray();

		// Reads the flag written above; when it is true, a fresh TxMeter reads its four fields,
		// otherwise the field is set to null.
		txcaller_unknown = in.readBoolean() ? new TxMeter().read(in) : null;
		// The three maps follow in the order they were written: oid, group, poid.
		readOidMeter(in);
		readGroupMeter(in);
		readPoidMeter(in);
	}

	// Each map is written as a count (-1 for null) and its entries; entries are copied first so
	// the count always matches what follows.
	private void writeOidMeter(DataOutputX out) {
		// An empty map is written as count 0 and reads back as an empty map, which is distinct
		// from null, written as -1.
		if (txcaller_oid_meter == null) {
			out.writeDecimal(-1);
			return;
		}
		List<IntKeyLinkedMap.IntKeyLinkedEntry<TxMeter>> list = new ArrayList<IntKeyLinkedMap.IntKeyLinkedEntry<TxMeter>>();
		Enumeration<IntKeyLinkedMap.IntKeyLinkedEntry<TxMeter>> en = txcaller_oid_meter.entries();
		while (en.hasMoreElements())
			list.add(en.nextElement());
		// A map with two callers writes the count 2 (bytes 1 and 2), then for each entry its key
		// as a decimal followed by the four TxMeter decimals.
		out.writeDecimal(list.size());
		for (int i = 0; i < list.size(); i++) {
			out.writeDecimal(list.get(i).getKey());
			list.get(i).getValue().write(out);
		}
	}

	private void readOidMeter(DataInputX in) throws IOException {
		int n = (int) in.readDecimal();
		// Any negative count, not only -1, restores null.
		if (n < 0) {
			txcaller_oid_meter = null;
			return;
		}
		// A new map replaces whatever this pack held before, so reading into a reused pack does
		// not mix in old entries.
		txcaller_oid_meter = new IntKeyLinkedMap<TxMeter>();
		for (int i = 0; i < n; i++) {
			int key = (int) in.readDecimal();
			txcaller_oid_meter.put(key, new TxMeter().read(in));
		}
	}

	private void writeGroupMeter(DataOutputX out) {
		if (txcaller_group_meter == null) {
			out.writeDecimal(-1);
			return;
		}
		List<LinkedMap.LinkedEntry<PKIND, TxMeter>> list = new ArrayList<LinkedMap.LinkedEntry<PKIND, TxMeter>>();
		Enumeration<LinkedMap.LinkedEntry<PKIND, TxMeter>> en = txcaller_group_meter.entries();
		while (en.hasMoreElements())
			list.add(en.nextElement());
		out.writeDecimal(list.size());
		for (int i = 0; i < list.size(); i++) {
			PKIND k = list.get(i).getKey();
			// The PKIND key goes out as pcode and then okind, and readGroupMeter rebuilds it in
			// that order.
			out.writeDecimal(k.pcode);
			out.writeDecimal(k.okind);
			list.get(i).getValue().write(out);
		}
	}

	private void readGroupMeter(DataInputX in) throws IOException {
		int n = (int) in.readDecimal();
		if (n < 0) {
			txcaller_group_meter = null;
			return;
		}
		txcaller_group_meter = new LinkedMap<PKIND, TxMeter>();
		for (int i = 0; i < n; i++) {
			// Java evaluates constructor arguments left to right, so pcode is read before okind,
			// matching the order writeGroupMeter used.
			PKIND k = new PKIND(in.readDecimal(), (int) in.readDecimal());
			txcaller_group_meter.put(k, new TxMeter().read(in));
		}
	}

	private void writePoidMeter(DataOutputX out) {
		if (txcaller_poid_meter == null) {
			out.writeDecimal(-1);
			return;
		}
		List<LinkedMap.LinkedEntry<POID, TxMeter>> list = new ArrayList<LinkedMap.LinkedEntry<POID, TxMeter>>();
		Enumeration<LinkedMap.LinkedEntry<POID, TxMeter>> en = txcaller_poid_meter.entries();
		while (en.hasMoreElements())
			list.add(en.nextElement());
		out.writeDecimal(list.size());
		for (int i = 0; i < list.size(); i++) {
			POID k = list.get(i).getKey();
			// POID keys carry pcode and then oid.
			out.writeDecimal(k.pcode);
			out.writeDecimal(k.oid);
			list.get(i).getValue().write(out);
		}
	}

	private void readPoidMeter(DataInputX in) throws IOException {
		int n = (int) in.readDecimal();
		if (n < 0) {
			txcaller_poid_meter = null;
			return;
		}
		txcaller_poid_meter = new LinkedMap<POID, TxMeter>();
		for (int i = 0; i < n; i++) {
			// As in readGroupMeter, argument order makes sure pcode is read before oid.
			POID k = new POID(in.readDecimal(), (int) in.readDecimal());
			txcaller_poid_meter.put(k, new TxMeter().read(in));
		}
	}

	/**
	 * Calls from one caller group in the interval: time = elapsed sum (ms), actx = active now.
	 */
	public static class TxMeter {
		public long time;
		public int count;
		public int error;
		public int actx;

		/**
		 * Four compact decimals in the order read expects: time, count, error, actx.
		 */
		public void write(DataOutputX out) {
			out.writeDecimal(time);
			out.writeDecimal(count);
			out.writeDecimal(error);
			out.writeDecimal(actx);
		}

		/**
		 * Fills this meter's fields in place; a short stream ends in the EOFException raised by
		 * the reader.
		 */
		public TxMeter read(DataInputX in) throws IOException {
			time = in.readDecimal();
			count = (int) in.readDecimal();
			error = (int) in.readDecimal();
			actx = (int) in.readDecimal();
			return this;
		}
	}
}
