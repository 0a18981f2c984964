/*
 * Feeds TxRecords into the shared MeterService singleton. Checks the apdex grade each record gets,
 * the bucket counts and hit map, and that resetStat empties statByPOID and the unknown-caller
 * count. @Before turns caller metering on and drains both.
 */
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
	public void apdexIsSatisfiedToleratedOrFrustrated() {
		// Worked grades from the asserts: 500 ms gives 2, 2000 gives 1, 2001 gives 0, and error
		// level 20 gives 0 even at 10 ms.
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
		int hits = 0;
		for (int h : b.hitmap.hit)
			hits += h;
		// All four records reach the hit map, including the frustrated and failed ones.
		assertEquals(4, hits);
	}

	@Test
	public void callerTablesAreClearedByResetStat() {
		TxRecord tx = tx(100, 0);
		tx.mcaller_pcode = Configure.PCODE + 1;
		tx.mcaller_oid = 7;
		meter.add(tx);
		// A record without caller fields counts under unknown, while the one with a caller pcode
		// and oid makes one statByPOID entry.
		meter.add(tx(100, 0));
		assertEquals(1, meter.statByPOID.size());
		assertEquals(1, meter.unknown.count);

		meter.resetStat();
		assertEquals(0, meter.statByPOID.size());
		assertEquals(0, meter.unknown.count);
	}
}
