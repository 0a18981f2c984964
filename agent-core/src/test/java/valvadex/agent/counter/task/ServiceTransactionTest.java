/*
 * Tests how ServiceTransaction turns the transactions held by the shared MeterService into the
 * service counters of a CounterPack1. Each test fills the meter with synthetic TxRecords through
 * add, then runs one collection round through round, which calls process on a fresh pack. setUp
 * empties the meter before every test so that no round sees records left over from an earlier one.
 * The class setup reloads the configuration and forces BSM mode; tearDownClass restores that mode
 * and switches spike mode off again.
 */
package valvadex.agent.counter.task;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.counter.meter.MeterService;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.HitMapPack1;
import valvadex.lang.service.TxRecord;

public class ServiceTransactionTest {
	private static Configure conf;
	private static boolean bsm;

	private ServiceTransaction task;
	private MeterService meter;

	@BeforeClass
	public static void setUpClass() {
		conf = Configure.getInstance();
		conf.reload();
		// BSM mode keeps the hit map from being sent; the percentiles are computed anyway.
		bsm = Configure.MODE_BSM;
		Configure.MODE_BSM = true;
	}

	@AfterClass
	public static void tearDownClass() {
		Configure.MODE_BSM = bsm;
		// The tests turn spike mode on and off on the shared Configure instance, so it is left off
		// for later test classes.
		conf.service_metrics_spike_enabled = false;
	}

	@Before
	public void setUp() {
		task = new ServiceTransaction();
		meter = MeterService.getInstance();
		// Discards whatever an earlier test or round left in the bucket.
		meter.getAndResetBucket();
		// arrival is a public field that the spike test sets directly, so it is zeroed here as
		// well.
		meter.arrival = 0;
	}

	/**
	 * Records n identical transactions; errorLevel is narrowed to a byte to fit the record's
	 * field.
	 */
	private void add(int n, int elapsed, int errorLevel, int sqlTime) {
		for (int i = 0; i < n; i++) {
			TxRecord tx = new TxRecord();
			tx.elapsed = elapsed;
			tx.errorLevel = (byte) errorLevel;
			tx.sqlTime = sqlTime;
			meter.add(tx);
		}
	}

	/**
	 * A new pack for each round means every asserted value comes only from this one process call.
	 */
	private CounterPack1 round(int intervalMs) {
		CounterPack1 p = new CounterPack1();
		p.collect_interval_ms = intervalMs;
		task.process(p);
		return p;
	}

	@Test
	public void spikeModeReportsThisIntervalOnly() {
		conf.service_metrics_spike_enabled = true;
		add(8, 100, 0, 30);
		add(2, 3000, 20, 0);
		meter.arrival = 15;

		CounterPack1 p = round(5000);
		// 8 records at 100 ms and 2 at 3000 ms give 10 services, and the two with errorLevel 20
		// count as errors.
		assertEquals(10, p.service_count);
		assertEquals(2, p.service_error);
		// 8 × 100 + 2 × 3000 = 6800 ms.
		assertEquals(6800, p.service_time_sum);
		// 10 transactions over 5 s give a tps of 2.0, and 15 arrivals over 5 s give an arrival
		// rate of 3.0.
		assertEquals(2.0f, p.tps, 0.0001f);
		assertEquals(3.0f, p.arrival_rate, 0.0001f);
		// 6800 / 10 = 680 ms; the two 3000 ms records count as neither satisfied nor tolerated.
		assertEquals(680, p.resp_time);
		assertEquals(8, p.apdex_satisfied);
		assertEquals(0, p.apdex_tolerated);
		assertEquals(10, p.apdex_total);
		// Average SQL time is 8 × 30 / 10 = 24 ms, because the error records contribute 0.
		assertEquals(24.0f, p.tx_sql_time, 0.0001f);
	}

	@Test
	public void normalModeReportsTheThirtySampleAverage() {
		conf.service_metrics_spike_enabled = false;
		// Thirty equal rounds fill the whole window, so earlier rounds no longer count.
		for (int i = 0; i < 30; i++) {
			add(10, 200, 0, 0);
			round(5000);
		}
		add(70, 500, 0, 0);
		CounterPack1 p = round(5000);
		// service_count is this round's raw count, not an average.
		assertEquals(70, p.service_count);
		// Each earlier round gives 10 / 5 s = 2.0 tps. The last round gives 70 / 5 s = 14.0, which
		// replaces the oldest sample, so the result is (58 + 14) / 30 = 2.4. The response time is
		// (5800 + 500) / 30 = 210.
		assertEquals((29 * 2.0f + 14.0f) / 30, p.tps, 0.0001f);
		assertEquals((int) ((29 * 200.0 + 500) / 30), p.resp_time);

		// A round without an interval adds no sample but still reports the average.
		CounterPack1 q = round(0);
		// A tolerance of 0 demands exactly the same average.
		assertEquals(p.tps, q.tps, 0.0f);
	}

	@Test
	public void percentilesComeFromTheHitMap() {
		add(180, 100, 0, 0);
		add(10, 1000, 0, 0);
		add(10, 5000, 0, 0);
		CounterPack1 p = round(5000);
		// 180 of the 200 records are 100 ms, so the 90th percentile lands in that bucket. The
		// 190th record is a 1000 ms one, which sets the 95th percentile. Both are expected as
		// HitMapPack1 bucket times, not as raw elapsed values.
		assertEquals(HitMapPack1.time(2), p.resp90);
		assertEquals(HitMapPack1.time(20), p.resp95);

		CounterPack1 idle = round(5000);
		// The previous round consumed every record, so an empty round reports 0 for both
		// percentiles.
		assertEquals(0, idle.resp90);
		assertEquals(0, idle.resp95);
	}
}
