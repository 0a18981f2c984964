/*
 * Checks that packs survive encoding with DataOutputX and decoding with DataInputX. Each test
 * fills a pack and passes it through roundTrip, then reads back chosen fields from the copy. The
 * tests cover a counter pack with nested meter maps, a profile pack whose steps are encoded to a
 * byte array inside it, and text, param and zip packs, where the zip pack carries other packs'
 * bytes. HttpcStepX.VERSION is a static that every encoder reads, so the test that changes it
 * restores it before returning.
 */
package valvadex.lang.pack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.PKIND;
import valvadex.lang.POID;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.lang.value.MapValue;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LinkedMap;

public class PackRoundTripTest {

	// Decodes the bytes, checks the copy encodes to the same bytes, and returns the copy.
	private static AbstractPack roundTrip(AbstractPack p) throws Exception {
		byte[] b = DataOutputX.toBytes(p);
		AbstractPack copy = DataInputX.toPack(b);
		assertEquals(p.getClass(), copy.getClass());
		// Re-encoding the copy and comparing bytes catches any field that decodes to a different
		// value than was written, including fields the test never asserts on.
		assertArrayEquals(b, DataOutputX.toBytes(copy));
		return copy;
	}

	/**
	 * time is 10 times count, so meter(3) gives time 30 as checked for key -9; error and actx are
	 * fixed, so any meter's actx is 2.
	 */
	private static CounterPack1.TxMeter meter(int count) {
		CounterPack1.TxMeter m = new CounterPack1.TxMeter();
		m.count = count;
		m.time = 10L * count;
		m.error = 1;
		m.actx = 2;
		return m;
	}

	@Test
	public void counterPack() throws Exception {
		CounterPack1 p = new CounterPack1();
		p.pcode = 77;
		p.oid = -123456;
		p.time = 1700000000000L;
		p.apType = 6;
		p.tps = 12.5f;
		// 4L << 30 is above Integer.MAX_VALUE, so the value would not come back equal if it passed
		// through an int.
		p.heap_max = 4L << 30;
		p.resp95 = 900;
		p.active_tx_slice = new short[] { 1, 2, 3 };
		p.txcaller_unknown = meter(1);
		p.txcaller_oid_meter = new IntKeyLinkedMap<CounterPack1.TxMeter>();
		p.txcaller_oid_meter.put(-9, meter(3));
		p.txcaller_group_meter = new LinkedMap<PKIND, CounterPack1.TxMeter>();
		p.txcaller_group_meter.put(new PKIND(77, 5), meter(4));

		CounterPack1 c = (CounterPack1) roundTrip(p);
		assertEquals(-123456, c.oid);
		assertEquals(12.5f, c.tps, 0f);
		assertEquals(4L << 30, c.heap_max);
		assertEquals(900, c.resp95);
		assertEquals(30, c.txcaller_oid_meter.get(-9).time);
		assertEquals(4, c.txcaller_group_meter.get(new PKIND(77, 5)).count);
		// A map left null stays null after decoding rather than becoming empty; the map is then
		// filled and the pack round-tripped again to cover the set case.
		assertEquals(null, c.txcaller_poid_meter);
		p.txcaller_poid_meter = new LinkedMap<POID, CounterPack1.TxMeter>();
		p.txcaller_poid_meter.put(new POID(1, 2), meter(5));
		assertEquals(2, ((CounterPack1) roundTrip(p)).txcaller_poid_meter.get(new POID(1, 2)).actx);
	}

	@Test
	public void profilePackWithSteps() throws Exception {
		ProfilePack p = new ProfilePack();
		p.transaction = new TxRecord();
		p.transaction.txid = -42;
		p.transaction.originUrl = "/a?b";
		p.transaction.fields = new MapValue().put("k", "v");
		MethodStepX m = new MethodStepX();
		m.hash = 7;
		m.elapsed = 30;
		m.stack = new int[] { 1, 2 };
		SqlStepX s = new SqlStepX();
		s.parent = 0;
		s.index = 1;
		s.error = 99;
		HttpcStepX h = new HttpcStepX();
		h.driver = "okhttp";
		h.stepId = 5;
		MessageStep msg = new MessageStep();
		msg.desc = "note";
		p.setProfile(new Step[] { m, s, h, msg });

		ProfilePack c = (ProfilePack) roundTrip(p);
		assertEquals("/a?b", c.transaction.originUrl);
		assertEquals("v", c.transaction.fields.get("k").toString());
		// profile holds the steps as bytes, so they are decoded here in the order they were given
		// to setProfile.
		Step[] steps = Step.toSteps(c.profile);
		assertEquals(4, steps.length);
		assertEquals(30, steps[0].getElapsed());
		assertArrayEquals(new int[] { 1, 2 }, ((MethodStepX) steps[0]).stack);
		assertEquals(99, ((SqlStepX) steps[1]).error);
		assertEquals("okhttp", ((HttpcStepX) steps[2]).driver);
		assertEquals("note", ((MessageStep) steps[3]).desc);

		// Layout 1 leaves out driver/param/stepId, and the reader follows the written version.
		int old = HttpcStepX.VERSION;
		try {
			HttpcStepX.VERSION = 1;
			Step[] back = Step.toSteps(Step.toBytes(new Step[] { h, msg }));
			assertEquals(null, ((HttpcStepX) back[0]).driver);
			// The message step after the layout-1 step still reads "note", so the reader consumed
			// exactly the bytes layout 1 wrote.
			assertEquals("note", ((MessageStep) back[1]).desc);
		} finally {
			// Restoring in finally keeps a failed assertion from leaving every later HttpcStepX
			// encoding at layout 1.
			HttpcStepX.VERSION = old;
		}
	}

	@Test
	public void textParamAndZipPacks() throws Exception {
		TextPack t = new TextPack();
		t.records.add(new TextPack.TextRec((byte) 13, -1, "agent-1"));
		t.records.add(new TextPack.TextRec((byte) 19, 5, new TextPack.SqlParam(3, new byte[] { 9 }, null)));
		TextPack tc = (TextPack) roundTrip(t);
		assertEquals("agent-1", tc.records.get(0).text);
		assertArrayEquals(new byte[] { 9 }, tc.records.get(1).param.param1);

		ParamPack pp = new ParamPack();
		pp.id = 450;
		pp.put("tags", new MapValue().put("env", "prod").put("n", 3));
		ParamPack pc = (ParamPack) roundTrip(pp);
		assertEquals(450, pc.id);
		assertEquals("prod", ((MapValue) pc.data.get("tags")).get("env").toString());

		List<AbstractPack> packs = new ArrayList<AbstractPack>();
		packs.add(t);
		packs.add(pp);
		packs.add(new EventPack());
		// The zip pack holds the three packs' encoded bytes one after another, with recordCount
		// telling how many to read.
		ZipPack z = new ZipPack().setRecords(packs);
		ZipPack zc = (ZipPack) roundTrip(z);
		assertEquals(3, zc.recordCount);
		DataInputX in = new DataInputX(zc.records);
		for (int i = 0; i < zc.recordCount; i++) {
			assertArrayEquals(DataOutputX.toBytes(packs.get(i)), DataOutputX.toBytes(in.readPack()));
		}
		// One more byte must raise EOFException, proving records holds the three packs and nothing
		// after them.
		try {
			in.readByte();
			throw new AssertionError("records not consumed exactly");
		} catch (EOFException expected) {
		}
	}
}
