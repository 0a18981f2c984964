package valvadex.io;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import valvadex.lang.pack.AbstractPack;
import valvadex.lang.step.Step;
import valvadex.lang.value.Value;

/**
 * Big-endian writer into a growing byte buffer (same byte order as java.io.DataOutputStream).
 * Variable lengths (text, blob, arrays, counts) are written with writeDecimal; -1 stands for null.
 */
public class DataOutputX {
	/**
	 * Shared with DataInputX.readText so text is encoded and decoded with the same charset.
	 */
	static final Charset UTF8 = Charset.forName("UTF-8");

	private ByteArrayOutputStream out = new ByteArrayOutputStream();

	public DataOutputX writeByte(int v) {
		// ByteArrayOutputStream.write(int) keeps only the low 8 bits. writeShort and writeInt rely
		// on that.
		out.write(v);
		return this;
	}

	public DataOutputX writeBoolean(boolean v) {
		out.write(v ? 1 : 0);
		return this;
	}

	/**
	 * Only the low 16 bits of v are written.
	 */
	public DataOutputX writeShort(int v) {
		out.write(v >>> 8);
		out.write(v);
		return this;
	}

	public DataOutputX writeInt(int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
		return this;
	}

	public DataOutputX writeLong(long v) {
		// The high word is written first.
		writeInt((int) (v >>> 32));
		writeInt((int) v);
		return this;
	}

	public DataOutputX writeFloat(float v) {
		return writeInt(Float.floatToIntBits(v));
	}

	public DataOutputX writeDouble(double v) {
		return writeLong(Double.doubleToLongBits(v));
	}

	/**
	 * Compact integer: one length byte (0, 1, 2, 4 or 8) followed by that many bytes, so 0 takes
	 * one byte and 300 takes three.
	 */
	public DataOutputX writeDecimal(long v) {
		// 0 has its own length code with no body bytes.
		if (v == 0) {
			writeByte(0);
		} else if (v >= Byte.MIN_VALUE && v <= Byte.MAX_VALUE) {
			writeByte(1);
			writeByte((int) v);
		} else if (v >= Short.MIN_VALUE && v <= Short.MAX_VALUE) {
			writeByte(2);
			writeShort((int) v);
		} else if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
			writeByte(4);
			writeInt((int) v);
		} else {
			// Only values outside the int range take nine bytes.
			writeByte(8);
			writeLong(v);
		}
		return this;
	}

	public DataOutputX writeBlob(byte[] b) {
		if (b == null) {
			return writeDecimal(-1);
		}
		writeDecimal(b.length);
		out.write(b, 0, b.length);
		return this;
	}

	public DataOutputX writeText(String s) {
		// The length is the UTF-8 byte count, not the character count: "é" counts as 2.
		return writeBlob(s == null ? null : s.getBytes(UTF8));
	}

	public DataOutputX writeIntArray(int[] v) {
		if (v == null) {
			return writeDecimal(-1);
		}
		writeDecimal(v.length);
		for (int i = 0; i < v.length; i++) {
			// Each element is its own decimal, so an element in the byte range takes two bytes.
			writeDecimal(v[i]);
		}
		return this;
	}

	public DataOutputX writeShortArray(short[] v) {
		if (v == null) {
			return writeDecimal(-1);
		}
		writeDecimal(v.length);
		for (int i = 0; i < v.length; i++) {
			// Fixed width; readShortArray reads these back with readShort.
			writeShort(v[i]);
		}
		return this;
	}

	/**
	 * Type code then body; a null value is the single type code 0.
	 */
	public DataOutputX writeValue(Value v) {
		if (v == null) {
			return writeByte(0);
		}
		writeByte(v.getValueType());
		v.write(this);
		return this;
	}

	public DataOutputX writeStep(Step s) {
		// s must not be null, since steps have no null marker.
		writeByte(s.getStepType());
		s.write(this);
		return this;
	}

	public DataOutputX writePack(AbstractPack p) {
		// The two-byte type code matches DataInputX.readPack.
		writeShort(p.getPackType());
		p.write(this);
		return this;
	}

	public byte[] toByteArray() {
		return out.toByteArray();
	}

	/**
	 * Same byte layout as writeInt, without a buffer. DataInputX.toInt reverses it.
	 */
	public static byte[] toBytes(int v) {
		return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
	}

	/**
	 * Type code and body of one pack; such byte arrays can be concatenated and read back one by
	 * one with DataInputX.readPack.
	 */
	public static byte[] toBytes(AbstractPack p) {
		return new DataOutputX().writePack(p).toByteArray();
	}

	public static byte[] set(byte[] dest, int pos, byte[] src) {
		// Copies all of src into dest at pos, so dest needs room for pos + src.length bytes.
		System.arraycopy(src, 0, dest, pos, src.length);
		return dest;
	}
}
