package valvadex.agent.counter;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.counter.meter.MeterActiveX;
import valvadex.agent.counter.meter.ThreadDump;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.agent.counter.task.RealtimeUser;
import valvadex.agent.counter.task.ResDBCount;
import valvadex.agent.counter.task.ResProcCPU;
import valvadex.agent.counter.task.ResProcFD;
import valvadex.agent.counter.task.ResProcGC;
import valvadex.agent.counter.task.ResProcHeap;
import valvadex.agent.counter.task.ResSysCPU;
import valvadex.agent.counter.task.ServiceTransaction;
import valvadex.agent.counter.task.custom.CustomTaskLoader;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

/**
 * The counter loop: on every _counter_interval boundary (5 s by default) one CounterPack1 is
 * filled by the counter tasks, then sent. Runs while counter_enabled. Each round also rereads the
 * parameter key file and, with thread_dump_enabled, asks for a thread dump when the CPU reached
 * thread_dump_cpu percent or the active transactions thread_dump_actx.
 */
public class CounterExecutingManager extends Thread {
	private static CounterExecutingManager instance;

	public static synchronized CounterExecutingManager getInstance() {
		if (instance == null) {
			instance = new CounterExecutingManager();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	/**
	 * Task from custom_task_jarfile, set by CustomTaskLoader; null when none is loaded.
	 */
	public volatile ICounterTask customTask;

	private Configure conf = Configure.getInstance();
	private List<ICounterTask> tasks = new ArrayList<ICounterTask>();
	private long last_collect;

	@Override
	public void run() {
		// The tasks are created here, on the counter thread; some constructors set up the meters
		// they read.
		tasks.add(new AgentInfo());
		tasks.add(new ResSysCPU());
		tasks.add(new ServiceTransaction());
		tasks.add(new RealtimeUser());
		tasks.add(new ResProcCPU());
		tasks.add(new ResProcFD());
		tasks.add(new ResProcGC());
		tasks.add(new ResProcHeap());
		tasks.add(new ResDBCount());

		last_collect = DateUtil.nanoToMillis();
		for (;;) {
			long interval = conf._counter_interval;
			long now = System.currentTimeMillis();
			// Next multiple of the interval on the wall clock, so packs land on boundaries. With
			// interval 5000 and now 12345, time is 15000 and the sleep is 2655 ms; at exactly
			// 15000 the next boundary is 20000.
			long time = (now / interval + 1) * interval;
			ThreadUtil.sleep(time - now);
			if (conf.counter_enabled == false) {
				// Kept moving while disabled, so the first pack after re-enabling measures one
				// round, not the whole disabled stretch.
				last_collect = DateUtil.nanoToMillis();
				continue;
			}
			try {
				process(time, interval);
			} catch (Throwable t) {
				Logger.println("A160", 10, "counter", t);
			}
		}
	}

	private void process(long time, long interval) {
		CounterPack1 p = new CounterPack1();
		p.time = time;
		// Whole seconds, e.g. 5000 ms gives 5.
		p.duration = (int) (interval / 1000);
		long now = DateUtil.nanoToMillis();
		// Real gap since the previous collection, which can exceed the interval when a sleep or a
		// round overruns.
		p.collect_interval_ms = (int) (now - last_collect);
		last_collect = now;

		// Slice and active-caller tables are refreshed before the tasks run, so tasks see this
		// round's values.
		if (conf.actx_slice_meter_enabled) {
			p.active_tx_slice = activeSlice();
		}
		if (conf.actx_meter_enabled) {
			MeterActiveX.getInstance().update();
		}
		for (int i = 0; i < tasks.size(); i++) {
			ICounterTask task = tasks.get(i);
			// Each task has its own guard, so one failing task neither skips the others nor stops
			// the send.
			try {
				task.process(p);
			} catch (Throwable t) {
				Logger.println("A161", 10, task.getClass().getName(), t);
			}
		}
		if (conf.custom_task_enabled) {
			CustomTaskLoader.load(CounterExecutingManager.class.getClassLoader());
			// The volatile field is read once, so the null check and the call use the same task.
			ICounterTask custom = customTask;
			if (custom != null) {
				try {
					custom.process(p);
				} catch (Throwable t) {
					Logger.println("A162", 10, custom.getClass().getName(), t);
				}
			}
		}
		DataPackSender.send(p);
		ParamSecurity.reload();
		// Runs after the tasks have filled p.cpu; a threshold of 0 or less switches that condition
		// off.
		if (conf.thread_dump_enabled && ((conf.thread_dump_cpu > 0 && p.cpu >= conf.thread_dump_cpu)
				|| (conf.thread_dump_actx > 0 && TraceContextManager.size() >= conf.thread_dump_actx))) {
			ThreadDump.trigger();
		}
	}

	/**
	 * Open transactions by elapsed time: below the yellow limit, up to the red limit, and beyond.
	 */
	private static short[] activeSlice() {
		short[] slice = new short[3];
		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
		while (en.hasMoreElements()) {
			TraceContext ctx = en.nextElement();
			if (ctx == null || ctx.closed)
				continue;
			int elapsed = ctx.getElapsedTime();
			if (elapsed < ctx.trace_active_transaction_yellow_time)
				slice[0]++;
			else if (elapsed < ctx.trace_active_transaction_red_time)
				slice[1]++;
			else
				slice[2]++;
		}
		return slice;
	}
}
