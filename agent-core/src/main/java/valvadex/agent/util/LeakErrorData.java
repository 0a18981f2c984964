package valvadex.agent.util;

import valvadex.lang.step.Step;

/**
 * One leak or misuse report, handed to StatError through AsyncRunner.
 */
public class LeakErrorData {
	public Throwable error;
	public int dbc;
	public int service;
	public Step[] profile;
	public boolean canStackTrace;
	public long txid;
	/**
	 * time is set after construction by LeakableObject. This constructor never sets txid.
	 */
	public long time;

	/**
	 * The steps array is kept by reference.
	 */
	public LeakErrorData(Throwable error, int dbc, int service, Step[] steps, boolean fullstack) {
		this.error = error;
		this.dbc = dbc;
		this.service = service;
		this.profile = steps;
		this.canStackTrace = fullstack;
	}
}
