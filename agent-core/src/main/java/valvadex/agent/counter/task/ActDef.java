/*
 * Integer time constants and byte codes for the statistic kinds: method, SQL, HTTP call, DB
 * connection and socket.
 */
package valvadex.agent.counter.task;

public class ActDef {
	final static public int TIME_0 = 0;
	final static public int TIME_3 = 3;
	final static public int TIME_8 = 8;
	
	final static public byte STAT_METHOD = 0;
	final static public byte STAT_SQL = 1;
	final static public byte STAT_HTTPC = 2;
	final static public byte STAT_DBC = 3;
	final static public byte STAT_SOCKET = 4;
}
