/*
 * Common type for JMX collection actions, each run through process().
 */
package valvadex.perfx.jmx;

public abstract class IAction {
	public abstract void process();
}
