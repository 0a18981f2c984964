/*
 * Runs registered ITask handlers periodically on a lazily created fixed thread pool, driven by one
 * daemon polling thread built in getInstance(). The loop wakes about once a second, waits longer
 * while no tasks are registered, and lets process() submit each due task. A task whose previous
 * run has not finished is skipped. The debug flag is reloaded on configuration change and copied
 * onto each task as it is submitted.
 */
package valvadex.weaving.v1.work;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.ThreadUtil;
import valvadex.weaving.v1.ITask;
import valvadex.weaving.v1.ValvadexConf;

public class TaskExecutorThread extends Thread {
	private static TaskExecutorThread instance;

	public synchronized static final TaskExecutorThread getInstance() {
		if (instance == null) {
			instance = new TaskExecutorThread();
			instance.setName("TaskExecutorThread");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	public boolean debug_api_task = false;

	TaskExecutorThread() {
		debug_api_task = Configure.getInstance().getBoolean("debug_api_task", false);
		ValvadexConf.onModified(TaskExecutorThread.class.getName(), new Runnable() {
			public void run() {
				debug_api_task = Configure.getInstance().getBoolean("debug_api_task", false);
			}
		});
	}

	public void run() {
		while (true) {
			ThreadUtil.sleep(1000);
			try {
				if (taskMap.size() == 0) {
					ThreadUtil.sleep(5000);
					continue;
				}
				process();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	protected StringKeyLinkedMap<TaskWrap> taskMap = new StringKeyLinkedMap<TaskWrap>().setMax(100);
	private Executor threadPool;

	public void regist(String name, long interval, boolean exactTime, ITask handler) {
		if (handler == null) {
			Logger.println("API-TASK", "fail to regist the task,it is null");
			return;
		}

		TaskWrap task = new TaskWrap();

		task.category = name;
		// Intervals are floored at 2000 ms, while the loop only polls about every second.
		task._interval_ = Math.max(interval, 2000L);
		task.exactTime = exactTime;
		task.handler = handler;

		taskMap.put(name, task);
	}

	/**
	 * Takes effect only before the pool exists; otherwise process() creates a two-thread pool on
	 * first use and later calls do nothing.
	 */
	public void resetThreadPool(int size) {
		if (threadPool == null) {
			threadPool = Executors.newFixedThreadPool(size);
		}
	}

	private void process() {

		if (threadPool == null) {
			threadPool = Executors.newFixedThreadPool(2);
		}

		StringEnumer en = taskMap.keys();

		while (en.hasMoreElements()) {
			String taskId = en.nextString();
			TaskWrap task = taskMap.get(taskId);
			if (task == null || task.running)
				continue;
			long now = System.currentTimeMillis();
			// The first pass only fixes the schedule: with exactTime and interval 5000 at now
			// 12345, start is 10000 and next is 15000.
			if (task._start_time_ == 0L) {
				if (task.exactTime) {
					task._start_time_ = (now / task._interval_) * task._interval_;
				} else {
					task._start_time_ = (now / 1000L) * 1000L;
				}
				task._next_time_ = task._start_time_ + task._interval_;
			} else if (now >= task._next_time_) {
				// Missed slots are skipped, not replayed: at now 27100, delta 17100 gives 1 + 3
				// intervals, so next becomes 30000.
				long delta = now - task._start_time_;
				task._next_time_ = task._start_time_ + (1 + delta / task._interval_) * task._interval_;
				task.debug_enabled = debug_api_task;
				task.running = true;
				threadPool.execute(task);
			}
		}
	}

}
