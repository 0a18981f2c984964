/*
 * Defines the numeric type code of each pack kind, the five header fields that every pack carries,
 * and the factory that turns a type code back into an empty pack. Writing runs through
 * DataOutputX.writePack, which calls getPackType and then write; reading runs through
 * DataInputX.readPack, which calls create and then read. Each subclass's read must therefore
 * consume its fields in exactly the order its write produced them.
 */
package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.bsm.BsmRecordPack;

/**
 * Common header of every pack sent to the collector. DataOutputX.writePack writes getPackType()
 * (a short) and then write(); subclasses write the header through super.write first.
 */
public abstract class AbstractPack {
	/**
	 * Each code is written as a short before a pack body and mapped back in create, so a number
	 * must stay tied to one pack kind.
	 */
	public static final short COUNTER = 1;
	public static final short PROFILE = 2;
	public static final short TEXT = 3;
	public static final short PARAM = 4;
	public static final short EVENT = 5;
	public static final short HITMAP = 6;
	public static final short ACTIVE_STACK = 7;
	public static final short ERROR_SNAP = 8;
	public static final short REALTIME_USER = 9;
	public static final short STAT_GENERAL = 10;
	public static final short STAT_TRANSACTION = 11;
	public static final short STAT_SQL = 12;
	public static final short STAT_HTTPC = 13;
	public static final short STAT_ERROR = 14;
	public static final short STAT_REMOTE_IP = 15;
	public static final short STAT_USER_AGENT = 16;
	public static final short TAG_COUNT = 17;
	public static final short LOGSINK = 18;
	public static final short ZIP = 19;
	public static final short BSM_RECORD = 20;

	public long pcode;
	public int oid;
	public int okind;
	public int onode;
	public long time;

	public abstract short getPackType();

	/**
	 * Every header field uses writeDecimal, so 0 costs one byte and a value beyond the int range
	 * costs nine.
	 */
	public void write(DataOutputX out) {
		out.writeDecimal(pcode);
		out.writeDecimal(oid);
		out.writeDecimal(okind);
		out.writeDecimal(onode);
		out.writeDecimal(time);
	}

	public void read(DataInputX in) throws IOException {
		pcode = in.readDecimal();
		// These int fields were written from ints, so the cast back loses nothing.
		oid = (int) in.readDecimal();
		okind = (int) in.readDecimal();
		onode = (int) in.readDecimal();
		time = in.readDecimal();
	}

	/**
	 * An empty pack for a type code, or null for an unknown code.
	 */
	public static AbstractPack create(short type) {
		// A code with no case returns null, which DataInputX.readPack turns into an IOException; a
		// new pack kind needs both a constant and a case here.
		switch (type) {
		case COUNTER:
			return new CounterPack1();
		case PROFILE:
			return new ProfilePack();
		case TEXT:
			return new TextPack();
		case PARAM:
			return new ParamPack();
		case EVENT:
			return new EventPack();
		case HITMAP:
			return new HitMapPack1();
		case ACTIVE_STACK:
			return new ActiveStackPack1();
		case ERROR_SNAP:
			return new ErrorSnapPack1();
		case REALTIME_USER:
			return new RealtimeUserPack1();
		case STAT_GENERAL:
			return new StatGeneralPack();
		case STAT_TRANSACTION:
			return new StatTransactionPack();
		case STAT_SQL:
			return new StatSqlPack();
		case STAT_HTTPC:
			return new StatHttpcPack();
		case STAT_ERROR:
			return new StatErrorPack();
		case STAT_REMOTE_IP:
			return new StatRemoteIpPack();
		case STAT_USER_AGENT:
			return new StatUserAgentPack();
		case TAG_COUNT:
			return new TagCountPack();
		case LOGSINK:
			return new LogSinkPack();
		case ZIP:
			return new ZipPack();
		case BSM_RECORD:
			return new BsmRecordPack();
		default:
			return null;
		}
	}
}
