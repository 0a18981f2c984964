package valvadex.agent.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Field;

import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.lang.pack.StatErrorPack.ErrorRec;
import valvadex.util.LongKeyLinkedMap;

public class StatErrorTest {

	private static ErrorArg arg(Throwable t, int service) {
		ErrorArg a = new ErrorArg();
		a.exception = t;
		a.serviceHash = service;
		return a;
	}

	/**
	 * Reads the private record table by reflection and asserts it holds exactly one record.
	 */
	@SuppressWarnings("unchecked")
	private static ErrorRec only(StatError stat) throws Exception {
		Field f = StatError.class.getDeclaredField("table");
		f.setAccessible(true);
		LongKeyLinkedMap<ErrorRec> table = (LongKeyLinkedMap<ErrorRec>) f.get(stat);
		assertEquals(1, table.size());
		return table.values().nextElement();
	}

	/**
	 * The same error class in the same service is one record, counted, with one snapshot until the
	 * 5-minute statistics are sent; then the next occurrence takes a new snapshot.
	 */
	@Test
	public void oneSnapshotPerErrorAndServiceInEachPeriod() throws Exception {
		// Configure is a shared singleton, so the flag is set here rather than assumed.
		Configure.getInstance().error_snap_enabled = true;
		StatError stat = new StatError();
		stat.addError(arg(new IllegalStateException("a"), 7));
		long snap = only(stat).snapSeq;
		assertNotEquals(0, snap);
		stat.addError(arg(new IllegalStateException("b"), 7));
		ErrorRec rec = only(stat);
		assertEquals(2, rec.count);
		assertEquals(snap, rec.snapSeq);

		// After send() the next error starts a new record, with its count back at 1 and a fresh
		// snapshot.
		stat.send(System.currentTimeMillis());
		stat.addError(arg(new IllegalStateException("c"), 7));
		assertEquals(1, only(stat).count);
		assertNotEquals(snap, only(stat).snapSeq);
	}

	/** Without error_snap_enabled the errors are counted but no snapshot is taken. */
	@Test
	public void noSnapshotWhenDisabled() throws Exception {
		Configure.getInstance().error_snap_enabled = false;
		try {
			StatError stat = new StatError();
			stat.addError(arg(new IllegalArgumentException("x"), 9));
			assertEquals(0, only(stat).snapSeq);
			assertEquals(1, only(stat).count);
		} finally {
			// The flag is restored because the singleton outlives this test.
			Configure.getInstance().error_snap_enabled = true;
		}
	}
}
