/*
 * Builds the per-interval service counters: each call to process drains the current MeterService
 * bucket, fills the counter pack with counts, errors, apdex figures, per-transaction averages and
 * TPS and response time, then retunes a few Configure settings from the resulting TPS. When caller
 * metering is enabled, tx_caller_meter copies per-caller statistics into the pack and resets them,
 * and tx_caller_actx_meter then merges active counts into the same maps. The bucket's hitmap is
 * sent as its own pack outside BSM mode and also yields the 90th and 95th percentile response
 * times. The static avg30 history is shared by every instance, so it spans all calls.
 */
package valvadex.agent.counter.task;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfApdex;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterActiveX;
import valvadex.agent.counter.meter.MeterService;
import valvadex.agent.counter.meter.MeterService.Bucket;
import valvadex.agent.counter.meter.MeterService.BucketSimple;
import valvadex.agent.counter.meter.MeterTpsResp;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.trace.MTraceHelper;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.PKIND;
import valvadex.lang.POID;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.CounterPack1.TxMeter;
import valvadex.lang.pack.HitMapPack1;
import valvadex.lang.ref.INT;
import valvadex.logsink.std.StdErrSenderThread;
import valvadex.logsink.std.StdOutSenderThread;
import valvadex.util.IntEnumer;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LinkedMap;
import valvadex.util.ThreadUtil;

public class ServiceTransaction implements ICounterTask {

    /**
     * Getting the singleton here creates the MeterService as soon as the task is built, before the
     * first process call.
     */
    public ServiceTransaction() {
        MeterService.getInstance();
    }

    /**
     * Peak of reported TPS used to size active stacks; it rises to any new peak and drops by 10
     * per call while it leads the current TPS by more than 100.
     */
    float maxTps = 0;
    Configure conf = Configure.getInstance();

    /**
     * Rolling TPS and response-time history used outside spike mode; being static, every instance
     * adds to and reads from one series.
     */
    static MeterTpsResp avg30 = new MeterTpsResp();

    @Override
    public void process(CounterPack1 pack) {
        MeterService meterService = MeterService.getInstance();
        // Taking and resetting the bucket gives this call a fixed snapshot while new transactions
        // are counted afresh.
        Bucket b = meterService.getAndResetBucket();
        ThreadUtil.sleep(1);

        int tx_count = b.count.get();

        pack.service_count = tx_count;
        // With no transactions the sum, error, apdex and average fields are left untouched, which
        // also keeps the divisions below from dividing by zero.
        if (tx_count > 0) {
            pack.service_time_sum = b.timesum;
            pack.service_error = b.error;
            pack.apdex_satisfied = b.count_satisfied;
            pack.apdex_tolerated = b.count_tolerated;
            pack.apdex_total =tx_count;
            // Logs the bucket and pack apdex counts only when debugging is on and satisfied plus
            // tolerated exceeds the total count.
            if (ConfApdex.debug_apdex_enabled && (pack.apdex_satisfied + pack.apdex_tolerated > pack.apdex_total)) {
                StringBuffer sb = new StringBuffer();
                sb.append("s=" + pack.apdex_satisfied + " t=" + pack.apdex_tolerated + " c=" + pack.apdex_total);
                sb.append(" os=" + b.count_satisfied + " ot=" + b.count_tolerated + " oc=" + tx_count);
                sb.append(" pcode=" + pack.pcode + " oid=" + pack.oid);
                Logger.println("apdex", sb.toString());
            }
            // Averages per transaction in the units of the sums, so a dbcSum of 500 over 10
            // transactions gives 50.
            pack.tx_dbc_time = (float) b.dbcSum / tx_count;
            pack.tx_sql_time = (float) b.sqlSum / tx_count;
            pack.tx_httpc_time = (float) b.httpcSum / tx_count;
        }
        // The caller meter runs first because it creates fresh maps, and the active-count pass
        // then adds to them instead of being overwritten.
        if (conf.tx_caller_meter_enabled) {
            tx_caller_meter(pack);
        }
        if (conf.actx_meter_enabled) {
            tx_caller_actx_meter(pack);
        }

        // Spike mode reports this interval's raw rates, so 150 transactions in a 5000 ms interval
        // give 30 TPS; the arrival count is read and zeroed only when the interval is positive.
        if (conf.service_metrics_spike_enabled) {
            if (pack.collect_interval_ms > 0) {
                double arrival = meterService.arrival;
                meterService.arrival = 0;
                pack.arrival_rate = (float) (arrival * 1000 / pack.collect_interval_ms);
                pack.tps = (float) (tx_count * 1000.0 / pack.collect_interval_ms);
                pack.resp_time = (int) ((tx_count == 0 ? 0 : (double) b.timesum / tx_count));
            } 
        } else {
            // Outside spike mode the interval's rates go into avg30 and the pack gets the smoothed
            // values; with a non-positive interval nothing is added, but the smoothed values are
            // still reported.
            if (pack.collect_interval_ms > 0) {
                double arrival = meterService.arrival;
                meterService.arrival = 0;
                pack.arrival_rate = (float) (arrival * 1000 / pack.collect_interval_ms);
                double tps = tx_count * 1000.0 / pack.collect_interval_ms;
                double rtime = (tx_count == 0 ? 0 : (double) b.timesum / tx_count);

                avg30.add(tps, rtime);
            }
            MeterTpsResp.Bucket bk = avg30.getAvg(30);
            pack.tps = (float) bk.tps;
            pack.resp_time = (int) (bk.rtime);

        }

        // Profile base time follows the reported TPS: below 20 it is 0, below 1000 it is 400 plus
        // TPS (250 TPS gives 650), and from 1000 on it is 1500.
        if (conf.auto_profile_basetime) {
            if (pack.tps < 20)
                conf.profile_basetime = 0;
            else if (pack.tps < 1000)
                conf.profile_basetime = 400 + (int) pack.tps;
            else
                conf.profile_basetime = 1500;
        }
        MTraceHelper.updateMtraceAutoRate(pack.tps);


        // Stack count steps down as the peak rises: 50 below 100 TPS, 30 below 300, otherwise 20.
        // A peak of 400 with a current TPS of 250 decays to 390 after this call.
        if (conf.auto_active_stack_count) {
            maxTps = Math.max(maxTps, pack.tps);
            if (maxTps < 100) {
                conf.active_stack_count = 50;
            } else if (maxTps < 300) {
                conf.active_stack_count = 30;
            } else {
                conf.active_stack_count = 20;
            }
            if (maxTps > pack.tps + 100)
                maxTps = maxTps - 10;
        }
        // Outside BSM mode the hitmap is stamped with the pack time and sent on its own.
        if (Configure.MODE_BSM == false) {
            b.hitmap.time = pack.time;
            DataPackSender.send(b.hitmap);
        }
        // The percentiles are read from the same hitmap and go into the counter pack in every mode.
        percentile(pack, b.hitmap);
        // The log sink sender singletons are obtained on each cycle while their sinks are enabled.
        if (ConfLogSink.logsink_stdout_enabled) {
        	StdOutSenderThread.getInstance();
        }
        if(ConfLogSink.logsink_stderr_enabled) {
        	StdErrSenderThread.getInstance();
        }
    }

    /**
     * Copies at most 300 entries from each caller map, keyed by OID, PKIND and POID, plus the
     * unknown-caller totals into new pack maps, then calls resetStat, so entries past the first
     * 300 are not reported for this interval.
     */
    private void tx_caller_meter(CounterPack1 pack) {
        MeterService meter = MeterService.getInstance();


        if (meter.statByOID.size() > 0) {
            pack.txcaller_oid_meter = new IntKeyLinkedMap<TxMeter>();
            IntEnumer en = meter.statByOID.keys();
            for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
                int key = en.nextInt();
                BucketSimple b = meter.statByOID.get(key);
                TxMeter m = new TxMeter();
                m.time = b.timesum;
                m.count = b.count;
                m.error = b.error;
                pack.txcaller_oid_meter.put(key, m);
            }
        }
        if (meter.statByPKIND.size() > 0) {
            pack.txcaller_group_meter = new LinkedMap<>();
            Enumeration<PKIND> en = meter.statByPKIND.keys();
            for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
                PKIND key = en.nextElement();
                BucketSimple b = meter.statByPKIND.get(key);
                TxMeter m = new TxMeter();
                m.time = b.timesum;
                m.count = b.count;
                m.error = b.error;
                pack.txcaller_group_meter.put(key, m);
            }
        }
        if (meter.statByPOID.size() > 0) {
            pack.txcaller_poid_meter = new LinkedMap<POID, TxMeter>();
            Enumeration<POID> en = meter.statByPOID.keys();
            for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
                POID key = en.nextElement();
                BucketSimple b = meter.statByPOID.get(key);
                TxMeter m = new TxMeter();
                m.time = b.timesum;
                m.count = b.count;
                m.error = b.error;
                pack.txcaller_poid_meter.put(key, m);
            }
        }

        // Unknown-caller totals are set even when all three maps are empty.
        pack.txcaller_unknown = new TxMeter();
        pack.txcaller_unknown.count = meter.unknown.count;
        pack.txcaller_unknown.error = meter.unknown.error;
        pack.txcaller_unknown.time = meter.unknown.timesum;

        meter.resetStat();
        TraceContext.updatePOID();
    }

    /**
     * Adds active counts to the maps left by tx_caller_meter, creating a map or TxMeter entry when
     * one is missing, so a caller seen only here gets an entry with only actx set; at most 300
     * entries per map are visited.
     */
    private void tx_caller_actx_meter(CounterPack1 pack) {
        MeterActiveX meter = MeterActiveX.getInstance();

        // Only the OID map is checked for null, and a null one skips the whole pass, including the
        // unknown count.
        if (meter.statByOid == null)
            return;

        if (meter.statByOid.size() > 0) {
            if (pack.txcaller_oid_meter == null)
                pack.txcaller_oid_meter = new IntKeyLinkedMap<TxMeter>();

            IntEnumer en = meter.statByOid.keys();
            for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
                int key = en.nextInt();
                TxMeter m = pack.txcaller_oid_meter.get(key);
                if (m == null) {
                    m = new TxMeter();
                    pack.txcaller_oid_meter.put(key, m);
                }
                m.actx = meter.statByOid.get(key);
            }
        }
        if (meter.statByGroup.size() > 0) {
            if (pack.txcaller_group_meter == null)
                pack.txcaller_group_meter = new LinkedMap<>();

            Enumeration<PKIND> en = meter.statByGroup.keys();
            for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
                PKIND key = en.nextElement();
                TxMeter m = pack.txcaller_group_meter.get(key);
                if (m == null) {
                    m = new TxMeter();
                    pack.txcaller_group_meter.put(key, m);
                }
                // Group and POID values are INT holders, and a missing one leaves actx at its
                // earlier value.
                INT num = meter.statByGroup.get(key);
                if (num != null)
                    m.actx = num.value;
            }
        }
        if (meter.statByPoid.size() > 0) {
            if (pack.txcaller_poid_meter == null)
                pack.txcaller_poid_meter = new LinkedMap<POID, TxMeter>();

            Enumeration<POID> en = meter.statByPoid.keys();
            for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
                POID key = en.nextElement();
                TxMeter m = pack.txcaller_poid_meter.get(key);
                if (m == null) {
                    m = new TxMeter();
                    pack.txcaller_poid_meter.put(key, m);
                }
                INT num = meter.statByPoid.get(key);
                if (num != null)
                    m.actx = num.value;
            }
        }

        if (pack.txcaller_unknown == null) {
            pack.txcaller_unknown = new TxMeter();
        }
        pack.txcaller_unknown.actx = meter.unknown;

    }

    /**
     * Finds the first of the 120 buckets where the cumulative count reaches 90% and 95% of the
     * total. A total of 200 gives 180 and 190. With no hits both stay unset, so an idle interval
     * reports no percentile.
     */
    protected void percentile(CounterPack1 pack, HitMapPack1 hmap) {
        int tot = 0;
        for (int i = 0; i < HitMapPack1.LENGTH; i++)
            tot += hmap.hit[i];
        if (tot == 0)
            return;
        // Thresholds stay fractional: a total of 7 gives 6.3 and 6.65, so the cumulative count
        // must reach 7 for both.
        float n90 = 90f * tot / 100;
        float n95 = 95f * tot / 100;
        boolean v90 = false;
        int sum = 0;
        for (int i = 0; i < HitMapPack1.LENGTH; i++) {
            sum += hmap.hit[i];

            if (sum >= n90) {
                // resp90 is set once, at the first bucket past the 90% mark; if that bucket also
                // passes 95%, both get the same time and the loop stops.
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
