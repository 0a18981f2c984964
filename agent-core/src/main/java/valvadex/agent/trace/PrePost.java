package valvadex.agent.trace;

/**
 * Callbacks around the deferred end of an asynchronous result.
 */
public interface PrePost {
	/**
	 * pre runs before the deferred end of the result and post runs after it.
	 */
	public void pre();

	public void post();
}
