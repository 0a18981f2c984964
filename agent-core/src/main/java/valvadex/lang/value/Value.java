package valvadex.lang.value;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Typed value carried inside packs; DataOutputX.writeValue writes getValueType() then write().
 */
public abstract class Value {
	/**
	 * These codes go on the wire; create and each getValueType must agree, and no code may be
	 * reused.
	 */
	public static final byte TEXT = 1;
	public static final byte DECIMAL = 2;
	public static final byte FLOAT = 3;
	public static final byte DOUBLE = 4;
	public static final byte LIST = 5;
	public static final byte MAP = 6;

	public abstract byte getValueType();

	public abstract void write(DataOutputX out);

	public abstract void read(DataInputX in) throws IOException;

	/**
	 * An empty value for a type code, or null for an unknown code.
	 */
	public static Value create(byte type) {
		switch (type) {
		case TEXT:
			return new TextValue();
		case DECIMAL:
			return new DecimalValue();
		case FLOAT:
			return new FloatValue();
		case DOUBLE:
			return new DoubleValue();
		case LIST:
			return new ListValue();
		case MAP:
			return new MapValue();
		default:
			return null;
		}
	}
}
