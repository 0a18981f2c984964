package valvadex.agent.counter.task;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfApdex;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterActiveX;
import valvadex.agent.counter.meter.MeterService;
import valvadex.agent.counter.meter.MeterTpsResp;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.trace.MTraceHelper;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.PKIND;
import valvadex.lang.POID;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.HitMapPack1;
import valvadex.lang.ref.INT;
import valvadex.logsink.std.StdErrSenderThread;
import valvadex.logsink.std.StdOutSenderThread;
import valvadex.util.IntEnumer;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LinkedMap;
import valvadex.util.ThreadUtil;

public class ServiceTransaction implements ICounterTask {
	public ServiceTransaction() {
		MeterService.getInstance();// to init
	}
	
	float maxTps = 0;
	Configure conf = Configure.getInstance();

	@Override
	public void process(CounterPack1 pack) {
		MeterService.Bucket b = MeterService.getInstance().getAndResetBucket();

		ThreadUtil.sleep(1);
		int tx_count = b.count.get();
		pack.service_count = tx_count;
		// Transaction fields are only filled when there was traffic, which also keeps the
		// per-transaction averages from dividing by zero.
		if (tx_count > 0) {
			pack.service_time_sum = b.timesum;
			pack.service_error = b.error;
			pack.apdex_satisfied = b.count_satisfied;
			pack.apdex_tolerated = b.count_tolerated;
			pack.apdex_total = tx_count;
			if (ConfApdex.debug_apdex_enabled) {
				// Logs only the inconsistent case where satisfied plus tolerated exceeds the
				// total.
				if (pack.apdex_satisfied + pack.apdex_tolerated > pack.apdex_total) {
					StringBuffer sb = new StringBuffer();
					sb.append("s=" + pack.apdex_satisfied //
							+ " t=" + pack.apdex_tolerated + " c=" + pack.apdex_total);
					sb.append(" os=" + b.count_satisfied //
							+ " ot=" + b.count_tolerated + " oc=" + tx_count);
					sb.append(" pcode=" + pack.pcode + " oid=" + pack.oid);
					Logger.println("apdex", sb.toString());
				}
			}
			pack.tx_dbc_time = (float) b.dbcSum / tx_count;
			pack.tx_sql_time = (float) b.sqlSum / tx_count;
			pack.tx_httpc_time = (float) b.httpcSum / tx_count;
		}
		if (conf.tx_caller_meter_enabled) {
			tx_caller_meter(pack);
		}
		if (conf.actx_meter_enabled) {
			// Runs after tx_caller_meter so it fills actx into the meters already created there,
			// and creates any that are missing.
			tx_caller_actx_meter(pack);
		}
		MeterService meterService = MeterService.getInstance();
		if (conf.service_metrics_spike_enabled) {
			// With a non-positive interval, arrival is not cleared and carries into the next
			// cycle. For example, arrival 50 over 5000 ms gives 10 per second.
			if (pack.collect_interval_ms > 0) {
				double arrival = meterService.arrival;
				meterService.arrival = 0;
				pack.arrival_rate = (float) (arrival * 1000 / pack.collect_interval_ms);
				pack.tps = (float) (tx_count * 1000.0 / pack.collect_interval_ms);
				pack.resp_time = (int) (tx_count == 0 ? 0 : ((double) b.timesum / tx_count));
			}
		} else {
			if (pack.collect_interval_ms > 0) {
				double arrival = meterService.arrival;
				meterService.arrival = 0;
				pack.arrival_rate = (float) (arrival * 1000 / pack.collect_interval_ms);
				double tps = (double) tx_count * 1000 / pack.collect_interval_ms;
				double rtime = (tx_count == 0 ? 0 : ((double) b.timesum / tx_count));
				avg30.add(tps, rtime);
			}
			MeterTpsResp.Bucket bk = avg30.getAvg(30);
			pack.tps = (float) bk.tps;
			pack.resp_time = (int) bk.rtime;
		}
		// tps below 20 gives 0, and tps of 1000 or more gives 1500. In between, tps 250 gives 650.
		if (conf.auto_profile_basetime) {
			if (pack.tps < 20) {
				conf.profile_basetime = 0;
			} else if (pack.tps < 1000) {
				conf.profile_basetime = 400 + (int) pack.tps;
			} else {
				conf.profile_basetime = 1000 + 500;
			}
		}
		MTraceHelper.updateMtraceAutoRate(pack.tps);

		if (conf.auto_active_stack_count) {
			// maxTps holds the peak and only drops by 10 per call while it exceeds current tps by
			// more than 100. This lowers the stack count gradually.
			maxTps = Math.max(maxTps, (float) pack.tps);
			if (maxTps < 100) {
				conf.active_stack_count = 50;
			} else if (maxTps < 300) {
				conf.active_stack_count = 30;
			} else {
				conf.active_stack_count = 20;
			}
			if (maxTps > pack.tps + 100) {
				maxTps -= 10;
			}
		}
		// The hitmap is stamped with the pack time before sending. pecential then reads the same
		// buckets.
		b.hitmap.time = pack.time;
		DataPackSender.send(b.hitmap);
		pecential(pack, b.hitmap);

		if (ConfLogSink.logsink_stdout_enabled) {
			StdOutSenderThread.getInstance();
		}
		if (ConfLogSink.logsink_stderr_enabled) {
			StdErrSenderThread.getInstance();
		}

	}
	private void tx_caller_meter(CounterPack1 pack) {
		MeterService meter = MeterService.getInstance();
		if (meter.statByOID.size() > 0) {
			pack.txcaller_oid_meter = new IntKeyLinkedMap<CounterPack1.TxMeter>();
			IntEnumer en = meter.statByOID.keys();
			// At most 300 entries are copied per map each cycle.
			for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
				int key = en.nextInt();
				MeterService.BucketSimple b = meter.statByOID.get(key);
				CounterPack1.TxMeter m = new CounterPack1.TxMeter();
				m.time = b.timesum;
				m.count = b.count;
				m.error = b.error;
				pack.txcaller_oid_meter.put(key, m);
			}
		}
		if (meter.statByPKIND.size() > 0) {
			pack.txcaller_group_meter = new LinkedMap<PKIND, CounterPack1.TxMeter>();
			Enumeration<PKIND> en = meter.statByPKIND.keys();
			for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
				PKIND key = en.nextElement();
				MeterService.BucketSimple b = meter.statByPKIND.get(key);
				CounterPack1.TxMeter m = new CounterPack1.TxMeter();
				m.time = b.timesum;
				m.count = b.count;
				m.error = b.error;
				pack.txcaller_group_meter.put(key, m);
			}
		}
		if (meter.statByPOID.size() > 0) {
			pack.txcaller_poid_meter = new LinkedMap<POID, CounterPack1.TxMeter>();
			Enumeration<POID> en = meter.statByPOID.keys();
			for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
				POID key = en.nextElement();
				MeterService.BucketSimple b = meter.statByPOID.get(key);
				CounterPack1.TxMeter m = new CounterPack1.TxMeter();
				m.time = b.timesum;
				m.count = b.count;
				m.error = b.error;
				pack.txcaller_poid_meter.put(key, m);
			}
		}
		pack.txcaller_unknown = new CounterPack1.TxMeter();
		pack.txcaller_unknown.count = meter.unknown.count;
		pack.txcaller_unknown.error = meter.unknown.error;
		pack.txcaller_unknown.time = meter.unknown.timesum;

		// The reset comes only after all three maps and unknown have been copied into the pack.
		meter.resetStat();
		TraceContext.updatePOID();
	}

	private void tx_caller_actx_meter(CounterPack1 pack) {
		MeterActiveX meter = MeterActiveX.getInstance();
		// Without statByOid the pack gets no actx values at all.
		if (meter.statByOid == null)
			return;
		if (meter.statByOid.size() > 0) {
			if (pack.txcaller_oid_meter == null) {
				pack.txcaller_oid_meter = new IntKeyLinkedMap<CounterPack1.TxMeter>();
			}
			IntEnumer en = meter.statByOid.keys();
			for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
				int key = en.nextInt();
				CounterPack1.TxMeter m = pack.txcaller_oid_meter.get(key);
				if (m == null) {
					m = new CounterPack1.TxMeter();
					pack.txcaller_oid_meter.put(key, m);
				}
				m.actx = meter.statByOid.get(key);
			}
		}
		if (meter.statByGroup.size() > 0) {
			if (pack.txcaller_group_meter == null) {
				pack.txcaller_group_meter = new LinkedMap<PKIND, CounterPack1.TxMeter>();
			}
			Enumeration<PKIND> en = meter.statByGroup.keys();
			for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
				PKIND key = en.nextElement();
				CounterPack1.TxMeter m = pack.txcaller_group_meter.get(key);
				if (m == null) {
					m = new CounterPack1.TxMeter();
					pack.txcaller_group_meter.put(key, m);
				}
				INT num = meter.statByGroup.get(key);
				if (num != null)
					m.actx = num.value;
			}
		}
		if (meter.statByPoid.size() > 0) {
			if (pack.txcaller_poid_meter == null) {
				pack.txcaller_poid_meter = new LinkedMap<POID, CounterPack1.TxMeter>();
			}
			Enumeration<POID> en = meter.statByPoid.keys();
			for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
				POID key = en.nextElement();
				CounterPack1.TxMeter m = pack.txcaller_poid_meter.get(key);
				if (m == null) {
					m = new CounterPack1.TxMeter();
					pack.txcaller_poid_meter.put(key, m);
				}
				INT num = meter.statByPoid.get(key);
				if (num != null)
					m.actx = num.value;
			}
		}
		if (pack.txcaller_unknown == null) {
			pack.txcaller_unknown = new CounterPack1.TxMeter();
		}
		pack.txcaller_unknown.actx = meter.unknown;
	}
	/**
	 * Static, so all instances share one averaging history.
	 */
	static MeterTpsResp avg30 = new MeterTpsResp();

	/**
	 * Finds the first of the 120 buckets where the cumulative count reaches 90% and 95% of the
	 * total. A total of 200 gives 180 and 190. A total of 0 sets both to time(0).
	 */
	protected void pecential(CounterPack1 pack, HitMapPack1 hmap) {
		int tot = 0;
		for (int i = 0; i < 120; i++)
			tot += hmap.hit[i];
		float n90 = 90f * tot / 100;
		float n95 = 95f * tot / 100;
		boolean v90 = false;
		int sum = 0;
		for (int i = 0; i < 120; i++) {
			sum += hmap.hit[i];

			if (sum >= n90) {
				if (false == v90) {
					v90 = true;
					pack.resp90 = HitMapPack1.time(i);
				}
				if (sum >= n95) {
					pack.resp95 = HitMapPack1.time(i);
					break;
				}
			}

		}
	}
}
