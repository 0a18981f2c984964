/*
 * Runs periodic ITask handlers added through regist. A single daemon thread wakes every second,
 * scans taskMap and hands each due TaskWrap to a fixed thread pool. A task's running flag is set
 * here before submission and cleared by TaskWrap in its finally block, so a task still queued or
 * running is skipped on later scans. debug_api_task is read at construction, re-read through a
 * ValvadexConf.onModified listener, and copied onto each task when it is submitted.
 */
package valvadex.v1.work;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.ThreadUtil;
import valvadex.v1.ITask;
import valvadex.v1.ValvadexConf;

public class TaskExecutorThread extends Thread {
	private static TaskExecutorThread instance;

	/**
	 * Synchronized lazy creation, so concurrent first callers share one started daemon thread.
	 */
	public final static synchronized TaskExecutorThread getInstance() {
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
		this.debug_api_task = Configure.getInstance().getBoolean("debug_api_task", false);
		ValvadexConf.onModified(TaskExecutorThread.class.getName(), new Runnable() {
			@Override
			public void run() {
				debug_api_task = Configure.getInstance().getBoolean("debug_api_task", false);
			}
		});
	}

	@Override
	public void run() {
		// With no tasks, each pass sleeps 1 s plus 5 s, so a new task may wait about 6 s for its
		// first scan; exceptions are printed and the loop goes on.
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

	public void regist(String name, long interval,  boolean exactTime, ITask handler    ) {
		if (handler == null) {
			Logger.println("API-TASK", "fail to regist the task,it is null");
			return;
		}
		TaskWrap task = new TaskWrap();
		task.category = name;
		// Intervals under 2000 ms are raised to 2000 ms.
		task._interval_ = Math.max(interval, 2000);
		
		task.exactTime = exactTime;
		task.handler = handler;
		taskMap.put(name, task);

	}

	/**
	 * This has an effect only before the first process() call, which otherwise creates a
	 * two-thread pool; after that the size is fixed.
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
			if (task == null) {
				continue;
			}
			if (task.running) {
				continue;
			}

			long now = System.currentTimeMillis();
			// The first scan only fixes the schedule and does not run the task. Example: interval
			// 60000 and now 125500 give start 120000 and next 180000 when exactTime is set, or
			// start 125000 and next 185000 when it is not.
			if (task._start_time_ == 0) {
				if (task.exactTime) {
					task._start_time_ = now / task._interval_ * task._interval_;
				} else {
					task._start_time_ = now / 1000 * 1000;
				}
				task._next_time_ = task._start_time_ + task._interval_;
				continue;
			}

			if (now >= task._next_time_) {
				long delta = (now - task._start_time_);
				// Missed slots are skipped: start 120000, interval 60000 and now 250000 give a
				// delta of 130000, 130000 / 60000 = 2, and next = 120000 + 3 * 60000 = 300000.
				task._next_time_ = task._start_time_ + (1 + delta / task._interval_) * task._interval_;
				task.debug_enabled = debug_api_task;
				task.running = true;

				threadPool.execute(task);
			}
		}
	}
}
