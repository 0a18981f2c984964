/*
 * Checks that DataInputX reads back exactly what DataOutputX wrote, in the same order. The values
 * cover each primitive, the decimal form, text, blobs, arrays and a typed MapValue, and the stream
 * must end where the writes ended. A second test pins the byte order of the int conversion
 * helpers.
 */
package valvadex.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.EOFException;

import org.junit.Test;

import valvadex.lang.value.DoubleValue;
import valvadex.lang.value.FloatValue;
import valvadex.lang.value.MapValue;

public class DataOutputXTest {

	@Test
	public void typedValuesRoundTrip() throws Exception {
		// The values sit just inside and just outside the byte, short and int ranges, plus both
		// long extremes, so every size boundary of the decimal form is crossed.
		long[] decimals = { 0, 1, -1, 127, 128, -129, 32767, 32768, Integer.MAX_VALUE, Integer.MIN_VALUE - 1L,
				Long.MAX_VALUE, Long.MIN_VALUE };
		DataOutputX out = new DataOutputX();
		// Each write returns the stream, which allows the calls to be chained.
		out.writeByte(-7).writeBoolean(true).writeShort(-2).writeInt(0x12345678).writeLong(-3L);
		out.writeFloat(1.5f).writeDouble(-2.25);
		for (long d : decimals)
			out.writeDecimal(d);
		// Accented Latin and Korean characters exercise multi-byte text, and the empty string and
		// null must stay distinct on read.
		out.writeText("h\u00e9llo \ud55c").writeText("").writeText(null);
		out.writeBlob(new byte[] { 1, 2 }).writeBlob(null);
		out.writeIntArray(new int[] { 0, -5, 70000 }).writeIntArray(null);
		out.writeShortArray(new short[] { 3, -4 });
		// The float and double entries are checked by type after reading, because toString alone
		// could hide a change of value class.
		MapValue m = new MapValue().put("s", "x").put("n", 42L).put("f", new FloatValue(0.5f))
				.put("d", new DoubleValue(0.25));
		m.newList("l").add("a");
		out.writeValue(m).writeValue(null);

		DataInputX in = new DataInputX(out.toByteArray());
		assertEquals(-7, in.readByte());
		assertTrue(in.readBoolean());
		assertEquals(-2, in.readShort());
		assertEquals(0x12345678, in.readInt());
		assertEquals(-3L, in.readLong());
		assertEquals(1.5f, in.readFloat(), 0f);
		assertEquals(-2.25, in.readDouble(), 0d);
		for (long d : decimals)
			assertEquals(d, in.readDecimal());
		assertEquals("h\u00e9llo \ud55c", in.readText());
		assertEquals("", in.readText());
		assertNull(in.readText());
		assertArrayEquals(new byte[] { 1, 2 }, in.readBlob());
		assertNull(in.readBlob());
		assertArrayEquals(new int[] { 0, -5, 70000 }, in.readIntArray());
		assertNull(in.readIntArray());
		assertArrayEquals(new short[] { 3, -4 }, in.readShortArray());
		MapValue back = (MapValue) in.readValue();
		assertEquals(m.toString(), back.toString());
		assertTrue(back.get("f") instanceof FloatValue);
		assertTrue(back.get("d") instanceof DoubleValue);
		assertNull(in.readValue());
		// The read must throw EOFException; if it does not, the writes produced more bytes than
		// the reads consumed.
		try {
			in.readByte();
			throw new AssertionError("data left over");
		} catch (EOFException expected) {
		}
	}

	@Test
	public void intBytesAreBigEndian() {
		byte[] b = DataOutputX.toBytes(0x01020304);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, b);
		assertEquals(0x01020304, DataInputX.toInt(b, 0));
		// set copies the four bytes of -2 into a 6-byte array at offset 2 and returns the array,
		// and toInt reads them back from that offset.
		assertEquals(-2, DataInputX.toInt(DataOutputX.set(new byte[6], 2, DataOutputX.toBytes(-2)), 2));
	}
}
