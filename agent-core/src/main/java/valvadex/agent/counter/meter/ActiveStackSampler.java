/*
 * A daemon singleton thread that runs a sleep, sample, send loop. sample() walks
 * TraceContextManager's open contexts, stamps each with its current elapsed time, orders them
 * longest first and turns the leading ones into stack packs. send() hands those packs to
 * DataPackSender.
 */
package valvadex.agent.counter.meter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.util.StackDumpUtil;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.ActiveStackPack1;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

/**
 * Every active_stack_second, while active_stack_enabled, takes the stacks of the threads running
 * the active transactions, the longest running first and at most active_stack_count of them, and
 * sends them: one ActiveStackPack1 each, or all in one zipped batch with active_stack_zip_enabled.
 * Transactions carried across threads are left out unless async_stack_enabled.
 */
public class ActiveStackSampler extends Thread {
	private static ActiveStackSampler instance;

	/**
	 * The first call creates and starts the thread; every later call returns that same running
	 * instance.
	 */
	public static synchronized ActiveStackSampler getInstance() {
		if (instance == null) {
			instance = new ActiveStackSampler();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	private Configure conf = Configure.getInstance();

	@Override
	public void run() {
		while (true) {
			// Clamping to at least one second keeps a zero or negative setting from spinning the
			// loop. The sleep comes before the enabled check, so a disabled sampler still wakes
			// once per period to see whether it was switched on.
			ThreadUtil.sleep(Math.max(1, conf.active_stack_second) * 1000L);
			if (conf.active_stack_enabled == false)
				continue;
			try {
				send(sample(DateUtil.currentTime()));
			} catch (Throwable t) {
				Logger.println("A170", 10, "active stack", t);
			}
		}
	}

	List<AbstractPack> sample(long time) {
		List<TraceContext> active = new ArrayList<TraceContext>();
		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
		while (en.hasMoreElements()) {
			TraceContext ctx = en.nextElement();
			if (ctx == null || ctx.closed || ctx.thread == null)
				continue;
			if (ctx.is_async_ctx && conf.async_stack_enabled == false)
				continue;
			// Elapsed time is read once and stored on the context, so the comparator below sorts
			// on fixed values rather than on times that grow while the sort runs.
			ctx.currentElapsed = ctx.getElapsedTime();
			active.add(ctx);
		}
		Collections.sort(active, new Comparator<TraceContext>() {
			public int compare(TraceContext a, TraceContext b) {
				// Descending order: for a at 900 ms and b at 300 ms this returns -600, so a comes
				// first.
				return b.currentElapsed - a.currentElapsed;
			}
		});
		List<AbstractPack> out = new ArrayList<AbstractPack>();
		// Stops once active_stack_count packs are built; a count of zero or less yields an empty
		// list, which send() then skips.
		for (int i = 0; i < active.size() && out.size() < conf.active_stack_count; i++) {
			TraceContext ctx = active.get(i);
			Thread thread = ctx.thread;
			ActiveStackPack1 p = new ActiveStackPack1();
			p.time = time;
			p.txid = ctx.txid;
			p.service = ctx.service_hash;
			p.elapsed = ctx.currentElapsed;
			p.thread_id = thread.getId();
			if (conf.active_stack_thread_name_enabled) {
				p.thread_name = thread.getName();
			}
			p.thread_state = thread.getState().name();
			p.stack = StackDumpUtil.stack(thread.getStackTrace(), conf.trace_active_callstack_depth);
			out.add(p);
		}
		return out;
	}

	private void send(List<AbstractPack> packs) {
		if (packs.isEmpty())
			return;
		// In the zipped path every pack gets setInfo before the batch goes out as one call.
		if (conf.active_stack_zip_enabled) {
			for (int i = 0; i < packs.size(); i++) {
				DataPackSender.setInfo(packs.get(i));
			}
			DataPackSender.sendActiveStackZip(packs);
			return;
		}
		for (int i = 0; i < packs.size(); i++) {
			// The second argument is true only for the last pack; with three packs the calls pass
			// false, false, true.
			DataPackSender.send((ActiveStackPack1) packs.get(i), i == packs.size() - 1);
		}
	}
}
