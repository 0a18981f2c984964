/*
 * Stands in as a collector that records nothing: every add, push, pop, addTail and append is
 * ignored, getters return one shared empty array, and hasStep and isReal report false.
 */
package valvadex.agent.trace;

import valvadex.lang.step.Step;

public class FakeCollector implements IProfileCollector {
	public static FakeCollector instance = new FakeCollector();
	/**
	 * Zero length, so one array serves all getters and callers.
	 */
	private static Step[] step = new Step[0];

	@Override
	public Step[] getLastSteps(int offset) {
		return step;
	}

	@Override
	public Step[] getSteps() {
		return step;
	}

	@Override
	public void add(Step step) {
	}

	@Override
	public void push(Step step) {
	}

	@Override
	public boolean hasStep() {
		return false;
	}

	@Override
	public void pop(Step x) {
	}

	@Override
	public Step[] getStep4Error() {
		return step;
	}

	@Override
	public void addTail(Step step) {
	}

	@Override
	public boolean isReal() {
		return false;
	}

	@Override
	public void append(Step[] tail) {
	}

	@Override
	public void append(int prefixOffsetTime, Step[] tail) {
	}
}
