package valvadex.agent.counter.meter;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.lang.service.TxRecord;

public class MeterServiceTest {
	private MeterService meter = MeterService.getInstance();

	@Before
	public void drain() {
		Configure.getInstance().tx_caller_meter_enabled = true;
		meter.getAndResetBucket();
		meter.resetStat();
	}

	static TxRecord tx(int elapsed, int errorLevel) {
		TxRecord tx = new TxRecord();
		tx.elapsed = elapsed;
		tx.errorLevel = (byte) errorLevel;
		return tx;
	}

	@Test
	public void bucketHoldsOneIntervalAndResetStartsEmpty() {
		meter.add(tx(100, 0));
		meter.add(tx(300, 20));

		MeterService.Bucket b = meter.getAndResetBucket();
		assertEquals(2, b.count.get());
		assertEquals(400, b.timesum);
		assertEquals(1, b.error);
		int hits = 0;
		for (int h : b.hitmap.hit)
			hits += h;
		assertEquals(2, hits);

		meter.add(tx(50, 0));
		MeterService.Bucket next = meter.getAndResetBucket();
		assertEquals(1, next.count.get());
		assertEquals(50, next.timesum);
		assertEquals(0, next.error);
		assertEquals(0, meter.getAndResetBucket().count.get());
	}

	@Test
	public void apdexIsSatisfiedToleratedOrFrustrated() {
		TxRecord fast = tx(500, 0), slow = tx(2000, 0), tooSlow = tx(2001, 0), failed = tx(10, 20);
		meter.add(fast);
		meter.add(slow);
		meter.add(tooSlow);
		meter.add(failed);
		assertEquals(2, fast.apdex);
		assertEquals(1, slow.apdex);
		assertEquals(0, tooSlow.apdex);
		assertEquals(0, failed.apdex);
		MeterService.Bucket b = meter.getAndResetBucket();
		assertEquals(1, b.count_satisfied);
		assertEquals(1, b.count_tolerated);
	}

	@Test
	public void callerTablesAreClearedByResetStat() {
		TxRecord tx = tx(100, 0);
		tx.mcaller_pcode = Configure.PCODE + 1;
		tx.mcaller_oid = 7;
		meter.add(tx);
		meter.add(tx(100, 0));
		assertEquals(1, meter.statByPOID.size());
		assertEquals(1, meter.unknown.count);

		meter.resetStat();
		assertEquals(0, meter.statByPOID.size());
		assertEquals(0, meter.unknown.count);
	}

	@Test
	public void tpsAverageCoversTheLastNSamples() {
		MeterTpsResp avg = new MeterTpsResp();
		assertEquals(0.0, avg.getAvg(30).tps, 0.0);
		for (int i = 0; i < 30; i++)
			avg.add(10, 100);
		avg.add(40, 400);
		MeterTpsResp.Bucket b = avg.getAvg(30);
		assertEquals((29 * 10 + 40) / 30.0, b.tps, 1e-9);
		assertEquals((29 * 100 + 400) / 30.0, b.rtime, 1e-9);
	}
}
