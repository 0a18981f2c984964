/*
 * Registers a named task with an interval on the shared TaskExecutorThread singleton.
 */
package valvadex.v1;

import valvadex.agent.api.weaving.Weaving;
import valvadex.v1.work.TaskExecutorThread;

@Weaving
public class TaskExecutor {
	/**
	 * Same as the other overload, with exactTime set to false.
	 */
	public static void regist(String name, long interval, ITask task) {
		TaskExecutorThread.getInstance().regist(name, interval, false, task);
	}

	public static void regist(String name, long interval, boolean exactTime, ITask task) {
		TaskExecutorThread.getInstance().regist(name, interval, exactTime, task);
	}

}
