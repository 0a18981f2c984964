/*
 * Registers named jobs with the TaskExecutorThread singleton, passing on the interval and the
 * exactTime choice.
 */
package valvadex.weaving.v1;

import valvadex.agent.api.weaving.Weaving;
import valvadex.weaving.v1.work.TaskExecutorThread;

@Weaving
public class TaskExecutor {

	/**
	 * Shorthand for exactTime set to false.
	 */
	public static void regist(String name, long interval, ITask task) {
		TaskExecutorThread.getInstance().regist(name, interval, false,task);
	}
	public static void regist(String name, long interval, boolean exactTime, ITask task) {
		TaskExecutorThread.getInstance().regist(name, interval, exactTime,task);
	}	
}
