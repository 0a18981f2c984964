package valvadex.jobs;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import valvadex.stub.masteragent.MasterAgent;

public class CloudReadersTest extends JobSupport {

	/** With POD_NAME set, the counter packs carry the CPU the master-agent stand-in answered. */
	@Test
	public void kubeCpuFromMasterAgent() throws Exception {
		startCollector();
		// Port 0 takes any free port. The real one is read back from getAddress().
		HttpServer master = MasterAgent.start(0, out);
		try {
			home("master_agent_host=127.0.0.1", "master_agent_port=" + master.getAddress().getPort());
			env.put("POD_NAME", "example-7d9f-x1");
			example(freePort());
			// The "&" ends the pod value, so the pod name must match whole.
			awaitServedCpu("container pod=example-7d9f-x1&", 60000);
		} finally {
			// Stops without delay. It sits in finally so a failed await does not leave the server
			// bound.
			master.stop(0);
		}
	}

	/** On ECS, the counter packs carry the task's CPU; the meta-tags pack carries the EC2 tags. */
	@Test
	public void ecsCpuAndEc2Tags() throws Exception {
		startCollector();
		startAwsMeta("instance-id=i-0abc", "zone=kr-central-1a", "tag.team=pay", "tag.stage=test");
		home();
		env.put("ECS_CONTAINER_METADATA_URI_V4", "http://127.0.0.1:" + awsMeta.getAddress().getPort() + "/ecs");
		example(freePort());
		await("ParamPack .* id=450 data=\\{tags=\\{instance-id=i-0abc, availability-zone=kr-central-1a, team=pay, stage=test\\}\\}",
				60000);
		awaitServedCpu("GET /ecs/stats -> ", 60000);
	}

	/** Waits for a CounterPack1 whose cpu is one that a stand-in's line starting with served gave. */
	private void awaitServedCpu(String served, long timeoutMs) throws InterruptedException {
		// quote makes served's characters such as ? and & literal. The group is the figure after
		// cpu=.
		Pattern s = Pattern.compile(Pattern.quote(served) + ".*cpu=(\\S+)");
		Pattern c = Pattern.compile("CounterPack1 .* cpu=(\\S+) ");
		long end = System.currentTimeMillis() + timeoutMs;
		// wait(left) gives up the lock on lines while waiting. Each wake-up rescans every line.
		synchronized (lines) {
			while (true) {
				Set<String> values = new HashSet<String>();
				for (String line : lines) {
					Matcher m = s.matcher(line);
					if (m.find())
						values.add(m.group(1));
				}
				// 0.0 is also what a counter pack carries when no figure was set.
				values.remove("0.0");
				for (String line : lines) {
					Matcher m = c.matcher(line);
					if (m.find() && values.contains(m.group(1)))
						return;
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					throw new AssertionError("no counter pack carries a cpu of " + served + " in " + lines);
				lines.wait(left);
			}
		}
	}
}
