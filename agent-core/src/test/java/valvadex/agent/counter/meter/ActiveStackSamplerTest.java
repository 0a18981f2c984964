/*
 * Registers TraceContexts on the current thread through TraceContextManager.startBatch, then
 * checks which ones ActiveStackSampler.sample returns and in what order. @After ends every batch
 * and puts active_stack_count back to 50 and async_stack_enabled back to false.
 */
package valvadex.agent.counter.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.ActiveStackPack1;
import valvadex.util.DateUtil;

public class ActiveStackSamplerTest {
	private Configure conf = Configure.getInstance();
	private List<TraceContext> started = new ArrayList<TraceContext>();

	/**
	 * Backdates start_time by elapsed milliseconds, so the sampler sees a transaction that has
	 * already run that long.
	 */
	private TraceContext active(long txid, int elapsed, boolean async) {
		TraceContext ctx = new TraceContext();
		ctx.txid = txid;
		ctx.thread = Thread.currentThread();
		ctx.start_time = DateUtil.nanoToMillis() - elapsed;
		ctx.is_async_ctx = async;
		TraceContextManager.startBatch(ctx);
		started.add(ctx);
		return ctx;
	}

	@After
	public void end() {
		for (TraceContext ctx : started)
			TraceContextManager.endBatch(ctx.txid);
		conf.active_stack_count = 50;
		conf.async_stack_enabled = false;
	}

	/** The longest running come first, at most active_stack_count, each with its thread's stack. */
	@Test
	public void longestFirstUpToTheCount() {
		// Worked: elapsed times of 100, 9000 and 4000 ms with a count of 2 keep txid 2 then txid
		// 3, and drop txid 1.
		active(1, 100, false);
		active(2, 9000, false);
		active(3, 4000, false);
		conf.active_stack_count = 2;
		List<AbstractPack> packs = new ActiveStackSampler().sample(1000L);
		assertEquals(2, packs.size());
		ActiveStackPack1 first = (ActiveStackPack1) packs.get(0);
		assertEquals(2, first.txid);
		assertEquals(3, ((ActiveStackPack1) packs.get(1)).txid);
		assertTrue(first.elapsed >= 9000);
		assertEquals(Thread.currentThread().getId(), first.thread_id);
		// The stack belongs to the test thread, which is running the sampler, so its state is
		// RUNNABLE and its stack is not empty.
		assertEquals("RUNNABLE", first.thread_state);
		assertTrue(first.stack.length > 0);
		assertNull(first.thread_name);
		// The value passed to sample becomes each pack's time.
		assertEquals(1000L, first.time);
	}

	/** Transactions carried across threads are sampled only with async_stack_enabled. */
	@Test
	public void asyncOnlyWhenEnabled() {
		active(4, 100, true);
		assertEquals(0, new ActiveStackSampler().sample(0).size());
		conf.async_stack_enabled = true;
		assertEquals(1, new ActiveStackSampler().sample(0).size());
	}
}
