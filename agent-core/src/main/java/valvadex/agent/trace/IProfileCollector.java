/*
 * Contract for gathering a trace's profile steps; FakeCollector implements each method as a no-op
 * and reports isReal false.
 */
package valvadex.agent.trace;

import valvadex.lang.step.Step;

public interface IProfileCollector {
	Step[] getLastSteps(int offset);
	Step[] getSteps();
	void add(Step step);
	void push(Step step);
	boolean hasStep();
	void pop(Step step);
	Step[] getStep4Error();
	void addTail(Step step);
	boolean isReal();
	void append(Step[] tail);
	void append(int prefixOffsetTime, Step[] tail);
}
