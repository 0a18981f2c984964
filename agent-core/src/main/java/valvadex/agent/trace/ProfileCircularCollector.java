/*
 * Records profile steps in a ring buffer of profile_step_max_count slots, overwriting the oldest
 * once full. push makes a step the parent of later steps until pop restores the previous parent,
 * while add, addTail and append only attach to the current parent. Step indexes come from the
 * ever-growing this_index counter rather than the slot, so they stay unique after wrapping; loop
 * counts the wraps.
 */
package valvadex.agent.trace;

import valvadex.agent.Configure;
import valvadex.lang.step.Step;

public class ProfileCircularCollector implements IProfileCollector {
	private static Configure conf = Configure.getInstance();

	final protected int BUFFER_LEN = conf.profile_step_max_count;

	final protected Step buffer[] = new Step[BUFFER_LEN];

	public int loop = 0;
	public int position = 0;
	public int this_index = 0;
	public int parent_index = -1;

	public boolean hasStep() {
		return position > 0;
	}

	public synchronized void push(Step step) {
		if (position >= BUFFER_LEN) {
			loop++;
			position = 0;
		}
		step.index = this_index;
		step.parent = parent_index;
		parent_index = this_index;
		buffer[position] = step;
		position++;
		this_index++;
	}

	public synchronized void add(Step step) {
		if (position >= BUFFER_LEN) {
			loop++;
			position = 0;
		}
		step.index = this_index;
		step.parent = parent_index;
		buffer[position] = step;
		position++;
		this_index++;
	}

	public synchronized void addTail(Step step) {
		if (position >= BUFFER_LEN) {
			loop++;
			position = 0;
		}
		step.index = this_index;
		step.parent = parent_index;
		buffer[position] = step;
		position++;
		this_index++;
	}

	public synchronized void pop(Step step) {
		parent_index = step.parent;
	}

	public synchronized Step[] getLastSteps(int n) {
		if (loop == 0) {
			int cnt = (position > n ? n : position);
			Step buff[] = new Step[cnt];
			int x = position - cnt;
			for (int i = 0; i < cnt; i++) {
				buff[i] = buffer[x + i];
			}
			return buff;
		}

		// After wrapping, walks backwards from the newest slot, jumping from slot 0 to the last
		// slot, and fills buff from its end so the result is oldest first.
		int x = position - 1;
		int y = n - 1;

		Step buff[] = new Step[n];
		while (y >= 0) {

			if (x < 0) {
				x = (BUFFER_LEN - 1);
			}
			buff[y--] = buffer[x--];
		}
		return buff;
	}

	public synchronized Step[] getSteps() {
		if (loop == 0) {

			if (position >= buffer.length) {
				// A full, unwrapped buffer is returned as the live array, not a copy.
				return buffer;
			}
			Step buff[] = new Step[position];
			if (position > 0) {
				System.arraycopy(buffer, 0, buff, 0, position);
			}
			return buff;
		}

		if (position == 0) {
			return buffer;
		}

		// Example with length 4 after s0..s4: buffer is [s4,s1,s2,s3] with position 1, so s1,s2,s3
		// are copied first, then s4.
		Step buff[] = new Step[BUFFER_LEN];
		System.arraycopy(buffer, position, buff, 0, BUFFER_LEN - position);
		System.arraycopy(buffer, 0, buff, BUFFER_LEN - position, position);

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
			add(steps[i]);
		}
	}

	public void append(int parentOffsetTime, Step[] steps) {
		if (steps == null)
			return;

		for (int i = 0; i < steps.length; i++) {
			// This shifts start_time on the caller's own step objects.
			steps[i].start_time += parentOffsetTime;
			add(steps[i]);
		}

	}
}
