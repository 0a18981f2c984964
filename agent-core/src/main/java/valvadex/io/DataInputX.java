/*
 * Decodes big-endian primitives, compact decimals, length-prefixed blobs, text, arrays and typed
 * Value, Step and pack records from an in-memory byte array, mirroring DataOutputX field for
 * field. readPack reads a short type code, builds an empty pack through AbstractPack.create and
 * then lets that pack read its own fields back through this reader. Nothing in the stream marks
 * field boundaries, so reads must follow the writer's order exactly.
 */
package valvadex.io;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import valvadex.lang.pack.AbstractPack;
import valvadex.lang.step.Step;
import valvadex.lang.value.Value;

/**
 * Reads what DataOutputX writes; a short buffer ends in an EOFException.
 */
public class DataInputX {
	private DataInputStream in;

	public DataInputX(byte[] buf) {
		this.in = new DataInputStream(new ByteArrayInputStream(buf));
	}

	public byte readByte() throws IOException {
		return in.readByte();
	}

	public boolean readBoolean() throws IOException {
		return in.readBoolean();
	}

	public short readShort() throws IOException {
		return in.readShort();
	}

	public int readInt() throws IOException {
		return in.readInt();
	}

	public long readLong() throws IOException {
		return in.readLong();
	}

	public float readFloat() throws IOException {
		return in.readFloat();
	}

	public double readDouble() throws IOException {
		return in.readDouble();
	}

	public long readDecimal() throws IOException {
		// The first byte is the length that writeDecimal wrote: the bytes 2, 0x01, 0x2C give 300,
		// and a length of 1 followed by byte 0xFF gives -1, the null marker.
		int len = in.readByte();
		switch (len) {
		case 0:
			return 0;
		case 1:
			return in.readByte();
		case 2:
			return in.readShort();
		case 4:
			return in.readInt();
		case 8:
			return in.readLong();
		default:
			throw new IOException("bad decimal length " + len);
		}
	}

	public byte[] readBlob() throws IOException {
		int len = (int) readDecimal();
		// A negative length is the -1 that writeBlob writes for null; readText and the array
		// readers handle it the same way.
		if (len < 0) {
			return null;
		}
		byte[] b = new byte[len];
		in.readFully(b);
		return b;
	}

	public String readText() throws IOException {
		byte[] b = readBlob();
		return b == null ? null : new String(b, DataOutputX.UTF8);
	}

	public int[] readIntArray() throws IOException {
		int len = (int) readDecimal();
		if (len < 0) {
			return null;
		}
		int[] v = new int[len];
		for (int i = 0; i < len; i++) {
			v[i] = (int) readDecimal();
		}
		return v;
	}

	public short[] readShortArray() throws IOException {
		int len = (int) readDecimal();
		if (len < 0) {
			return null;
		}
		short[] v = new short[len];
		for (int i = 0; i < len; i++) {
			// Each element is a fixed two-byte short, unlike readIntArray, where every element is
			// a compact decimal.
			v[i] = in.readShort();
		}
		return v;
	}

	public Value readValue() throws IOException {
		byte type = in.readByte();
		if (type == 0) {
			return null;
		}
		Value v = Value.create(type);
		if (v == null) {
			throw new IOException("unknown value type " + type);
		}
		v.read(this);
		return v;
	}

	public Step readStep() throws IOException {
		byte type = in.readByte();
		// Unlike readValue, no type code stands for null here, and an unknown code ends the read.
		Step s = Step.create(type);
		if (s == null) {
			throw new IOException("unknown step type " + type);
		}
		s.read(this);
		return s;
	}

	public AbstractPack readPack() throws IOException {
		short type = in.readShort();
		AbstractPack p = AbstractPack.create(type);
		if (p == null) {
			throw new IOException("unknown pack type " + type);
		}
		p.read(this);
		return p;
	}

	public static AbstractPack toPack(byte[] buf) throws IOException {
		return new DataInputX(buf).readPack();
	}

	/**
	 * Reads the four bytes at off as a big-endian int, the inverse of DataOutputX.toBytes(int);
	 * off + 3 must lie inside buf.
	 */
	public static int toInt(byte[] buf, int off) {
		return ((buf[off] & 0xff) << 24) | ((buf[off + 1] & 0xff) << 16) | ((buf[off + 2] & 0xff) << 8)
				| (buf[off + 3] & 0xff);
	}
}
