package valvadex.agent.counter;

import valvadex.lang.pack.CounterPack1;

/**
 * One contribution to the periodic counter pack.
 */
public interface ICounterTask {
	/**
	 * Called once per round on the counter thread to fill fields of p.
	 */
	public void process(CounterPack1 p);
}
