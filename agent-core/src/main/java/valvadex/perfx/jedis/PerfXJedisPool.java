/*
 * Runs a daemon thread that periodically sums the Jedis pool counters gathered by Proxy and sends
 * them as one java_jedis pack.
 */
package valvadex.perfx.jedis;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfPerfX;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class PerfXJedisPool extends Thread {
	private static PerfXJedisPool instance;

	public final static synchronized PerfXJedisPool getInstance() {
		if (instance == null) {
			instance = new PerfXJedisPool();
			instance.setName("ValvaDex-PerfX-JedisPool");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	public PerfXJedisPool() {
	}

	public void run() {
		Configure.getInstance();

		while (true) {
			// While disabled, it rechecks every 10000 instead of reporting.
			if (!ConfPerfX.perfx_jedis_enabled) {
				ThreadUtil.sleep(10000);
				continue;
			}
			// Sleeping before process means the first report comes one interval after start.
			ThreadUtil.sleep(ConfPerfX.perfx_jedis_interval);
			process();
		}
	}

	private void process() {
		try {
			Proxy.Result r = Proxy.readCount();
			// readCount builds a Result even when there are no pools, so an all-zero pack with
			// poolCount 0 is still sent.
			if (r != null) {
				TagCountPack p = new TagCountPack();
				p.time = DateUtil.currentTime() / 1000 * 1000;
				p.category = "java_jedis";
				p.put("numActive", r.numActive);
				p.put("numIdle", r.numIdle);
				p.put("numWaiters", r.numWaiters);
				p.put("maxBorrowWaitTimeMillis", r.maxBorrowWaitTimeMillis);
				p.put("poolCount", r.poolCount);
				DataPackSender.send(p);
			}
		} catch (Exception e) {
		}
	}
}
