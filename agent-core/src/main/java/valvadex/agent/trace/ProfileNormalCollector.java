/*
 * Records profile steps in a flat array that stops accepting steps at fixed limits instead of
 * wrapping, and a step's index equals its slot. Up to profile_step_normal_count steps are kept. A
 * push beyond that marks the step drop, and pop still stores such a step if it ran at least
 * profile_step_heavy_time while fewer than profile_step_heavy_count steps are held. addTail may
 * fill the array up to its full length.
 */
package valvadex.agent.trace;

import valvadex.agent.Configure;
import valvadex.lang.step.Step;

public class ProfileNormalCollector implements IProfileCollector {

	private static Configure conf = Configure.getInstance();
	protected Step buffer[] = new Step[conf.profile_step_max_count];
	protected int NORMAL_LEN = conf.profile_step_normal_count;
	protected int HEAVY_LEN = conf.profile_step_heavy_count;
	protected int heavy_time = conf.profile_step_heavy_time;

	public int position = 0;
	public int parent_index = -1;

	public boolean hasStep() {
		return position > 0;
	}

	public synchronized void push(Step step) {
		if (position < NORMAL_LEN) {
			step.index = position;
			step.parent = parent_index;
			parent_index = position;
			buffer[position] = step;
			position++;
		} else {
			step.drop = true;
		}
	}

	public synchronized void add(Step step) {
		if (position < NORMAL_LEN) {
			step.index = position;
			step.parent = parent_index;
			buffer[position] = step;
			position++;
		}
	}

	public synchronized void append(Step step) {
		if (position < NORMAL_LEN) {
			// Rebases the parent so it keeps the same distance: a step with index 2 and parent 0
			// appended at position 10 gets parent 8 and index 10; a negative parent stays
			// unchanged.
			if (step.parent >= 0) {
				step.parent += (position - step.index);
			}
			step.index = position;
			buffer[position] = step;
			position++;
		}
	}

	public synchronized void addTail(Step step) {
		// Checks the full array length, not NORMAL_LEN, so tail steps can still be stored after
		// the normal limit is reached.
		if (position < buffer.length) {
			step.index = position;
			step.parent = parent_index;
			buffer[position] = step;
			position++;
		}
	}

	public synchronized void pop(Step step) {
		// A dropped step never became parent_index, so there is no parent to restore.
		if (step.drop) {
			if (position < HEAVY_LEN) {
				if (step.getElapsed() >= heavy_time) {
					step.index = position;
					step.parent = parent_index;
					buffer[position] = step;
					position++;
				}
			}
		} else {
			parent_index = step.parent;
		}
	}

	public synchronized Step[] getLastSteps(int n) {
		int cnt = (position > n ? n : position);
		Step buff[] = new Step[cnt];
		int x = position - cnt;
		for (int i = 0; i < cnt; i++) {
			buff[i] = buffer[x + i];
		}
		return buff;
	}

	public synchronized Step[] getSteps() {
		if (position >= buffer.length) {
			return buffer;
		}
		Step buff[] = new Step[position];
		if (position > 0)
			System.arraycopy(buffer, 0, buff, 0, position);
		return buff;
	}

	public byte[] toBytes() {
		return Step.toBytes(getSteps());
	}

	public Step[] getStep4Error() {
		return getLastSteps(5);
	}

	public boolean isReal() {
		return true;
	}

	public synchronized void append(Step[] steps) {
		if (steps == null)
			return;

		for (int i = 0; i < steps.length; i++) {
			append(steps[i]);
		}
	}

	public synchronized void append(int parentOffsetTime, Step[] steps) {
		if (steps == null)
			return;

		for (int i = 0; i < steps.length; i++) {
			steps[i].start_time += parentOffsetTime;
			append(steps[i]);
		}

	}

}
