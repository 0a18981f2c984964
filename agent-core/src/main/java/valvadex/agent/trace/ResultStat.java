/*
 * Pairs an SQL hash and a dbc value with a count and a start time taken at construction.
 */
package valvadex.agent.trace;

import valvadex.util.DateUtil;

public class ResultStat {
	public long start;
	public int count;
	public int sqlhash;
	public int dbc;

	public ResultStat(int hash, int dbc) {
		this.sqlhash = hash;
		this.dbc = dbc;
		start = DateUtil.currentTime();
	}
}
