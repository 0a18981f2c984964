/*
 * One static instance, run, starts the collector and the example application with every job
 * switched on and a custom task and a PerfX plug-in compiled by jar. It then sends the traffic all
 * the tests check: repeat visitors with cookies, two failures, a Redis call and two slow requests
 * still running when the tests begin. JUnit runs each test on a new instance that starts nothing
 * itself, so await, group and last all go to run's collector lines and home. stopAll ends run and
 * the Redis server.
 */
package valvadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.util.HashUtil;

/**
 * The periodic and diagnostic jobs, all switched on in one run of the example application (with a
 * Redis server when redis-server is installed). The boot info comes five minutes after the start,
 * so this run takes about that long.
 */
public class PeriodicJobsTest extends JobSupport {
	/**
	 * Holds the collector, lines, home and child JVM for every test; the instances JUnit makes
	 * leave their own fields empty.
	 */
	private static PeriodicJobsTest run;
	/**
	 * Stays null when /usr/bin/redis-server is not executable; perfxAndFastPerf then skips the
	 * numIdle check and stopAll skips it.
	 */
	private static Process redis;
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		// JUnit does not run @After on an instance made by hand, so stopAll calls run.stop itself.
		run = new PeriodicJobsTest();
		run.startCollector();
		// The literal ${valvadex.home} is written as it stands into valvadex.conf.
		File home = run.home("perfx_java_enabled=true", "perfx_jmx_enabled=true", "perfx_tomcat_enabled=true",
				"perfx_jmx@threading=java.lang:type=Threading", "perfx_jedis_enabled=true", "perfx_plugin_enabled=true",
				"plugin_access_jarfiles=true", "fast_perf_enabled=true", "fast_perf_interval=1000",
				"exception_alert_enabled=true", "heap_event_enabled=true", "heap_event_percent=1", "heap_event_duration=0",
				"blocking_detect_enabled=true", "blocking_detect_time=1000", "recursive_max=0",
				"agent_meta_tags={\"team\":\"example\"}", "active_stack_second=2", "thread_dump_enabled=true",
				"thread_dump_actx=2", "custom_task_jarfile=${valvadex.home}/task.jar");
		// The task source is compiled against the agent jar, so each agent class it names has to
		// be in that jar.
		jar(new File(home, "task.jar"), "Main-Class", "ThreadsTask", "public class ThreadsTask implements valvadex.agent.counter.ICounterTask {"
				+ " public void process(valvadex.lang.pack.CounterPack1 p) {"
				+ "  valvadex.lang.pack.TagCountPack t = new valvadex.lang.pack.TagCountPack();"
				+ "  t.time = p.time; t.category = \"custom_threads\"; t.put(\"threads\", (long) Thread.activeCount());"
				+ "  valvadex.agent.data.DataPackSender.send(t); } }");
		new File(home, "plugin").mkdir();
		// The manifest attribute PerfX names the plug-in class; its category plugin_threads is
		// awaited in perfxAndFastPerf.
		jar(new File(home, "plugin/perfx.jar"), "PerfX", "ThreadsPlugin", "public class ThreadsPlugin {"
				+ " public void process(valvadex.lang.pack.TagCountPack p) {"
				+ "  p.category = \"plugin_threads\"; p.put(\"threads\", (long) Thread.activeCount()); } }");
		List<String> jvm = new ArrayList<String>(Arrays.asList("-javaagent:" + agentJar()));
		File server = new File("/usr/bin/redis-server");
		if (server.canExecute()) {
			int redisPort = freePort();
			// The Redis server runs without persistence; the example learns its port from the
			// redis.port system property added below.
			redis = new ProcessBuilder(server.getPath(), "--port", String.valueOf(redisPort), "--save", "", "--appendonly", "no")
					.redirectErrorStream(true).redirectOutput(new File(home, "redis.txt")).start();
			jvm.add("-Dredis.port=" + redisPort);
		}
		port = freePort();
		String target = System.getProperty("example.servlet");
		run.java(jvm, target + "/classes" + File.pathSeparator + target + "/lib/*", "example.ExampleServer", String.valueOf(port));
		run.await("agent connected", 60000);
		AgentStartTest.get(url("/hello?name=first"));
		// Three clients each make two requests: the first sends no cookie and keeps the Set-Cookie
		// value up to its first ';', and the second sends that value back. The example must set a
		// cookie on each first request, or set is null here.
		for (int i = 0; i < 3; i++) {
			String cookie = null;
			for (int j = 0; j < 2; j++) {
				HttpURLConnection c = (HttpURLConnection) new URL(url("/hello?name=" + i)).openConnection();
				if (cookie != null)
					c.setRequestProperty("Cookie", cookie);
				String set = c.getHeaderField("Set-Cookie");
				if (cookie == null)
					cookie = set.substring(0, set.indexOf(';'));
				assertEquals(200, c.getResponseCode());
			}
		}
		// The two failures behind the SERVICE_EXCEPTION event for x and the StatErrorPack count of
		// 2.
		assertEquals(500, AgentStartTest.get(url("/fail?name=x")));
		assertEquals(500, AgentStartTest.get(url("/fail?name=y")));
		AgentStartTest.get(url("/redis"));
		// two at once: the thread dump is asked for at two active transactions
		for (int i = 0; i < 2; i++) {
			// These threads are not joined, so start returns while both 12 second requests are
			// still active for the blocking, active stack and thread dump checks. Their failures
			// are ignored.
			new Thread() {
				public void run() {
					try {
						AgentStartTest.get(url("/slow?ms=12000"));
					} catch (Exception e) {
					}
				}
			}.start();
		}
	}

	/** PerfX (JVM, JMX, Jedis pool, plug-in) and FastPerf (with its GC counts) send their TagCountPacks. */
	@Test
	public void perfxAndFastPerf() throws Exception {
		await("category=java_gc tags=\\{name=", 30000);
		await("category=java_memory tags=.* heap_used=[1-9]", 30000);
		await("category=java_memory_pool tags=.*name=Metaspace", 30000);
		await("category=tomcat_threadpool tags=.*name=http-nio-" + port, 30000);
		await("category=threading .* ThreadCount=[1-9]", 30000);
		await("category=java_jedis .* poolCount=1", 30000);
		if (redis != null)
			await("category=java_jedis .* numIdle=1", 30000);
		await("category=plugin_threads .*threads=[1-9]", 60000);
		await("category=app_fast_perf tags=\\{pid=\\d+.* fields=\\{tps=.* heap_used=[1-9]", 30000);
		// sampled each second, the GC growth over the last minute from the 61st sample on
		await("category=app_fast_perf .* old_gen_gc=\\d+", 120000);
	}

	/**
	 * Real-time users, error snapshots and statistics, alerts, meta tags, names, the shutdown
	 * marker, then the boot info and component versions five minutes after the start.
	 */
	@Test
	public void usersErrorsAlertsAndAgentInfo() throws Exception {
		// three browsers that came back and six requests without the cookie, each a new client
		await("RealtimeUserPack1 .* cardinality=(9|[1-9]\\d+) ", 30000);
		await("ErrorSnapPack1 .* stack=\\[-?\\d+", 30000);
		await("EventPack .* title=SERVICE_EXCEPTION message=java.lang.IllegalStateException: example failure x", 30000);
		await("EventPack .* title=HEAP_USAGE message=heap used", 30000);
		await("EventPack .* title=RECURSIVE_CALL message=service=/hello", 30000);
		await("EventPack .* title=BLOCKING_DETECTED message=/slow: 1 transaction", 30000);
		await("ParamPack .* id=450 data=\\{tags=\\{team=example\\}", 30000);
		await("type=13 hash=-?\\d+ text=\\S+\\]", 30000);
		// The pid tag names the shutdown marker file valvadex_<pid>.shutdown in home.
		String pid = group("category=java_gc tags=.* pid=(\\d+)");
		File marker = new File(run.home, "valvadex_" + pid + ".shutdown");
		assertTrue(marker.createNewFile());
		await("EventPack .* title=SILENT_SHUTDOWN", 30000);
		// the event is sent just before the file is deleted
		for (int i = 0; marker.exists() && i < 50; i++)
			Thread.sleep(100);
		// Up to 50 waits of 100 ms, about 5 seconds, for the agent to delete the marker.
		assertFalse(marker.exists());
		// 360000 ms, six minutes, covers the boot info sent five minutes after the start.
		await("ParamPack .* id=2 data=\\{.*pid=" + pid, 360000);
		await("ParamPack .* id=5 data=\\{.*jedis=3.10.0", 30000);
		// count=2 matches the two /fail requests sent in start.
		await("StatErrorPack .* records=\\[.*count=2", 60000);
	}

	/** Stacks of the active /slow request reach the collector, and the thread dump file names it. */
	@Test
	public void activeStacksAndThreadDump() throws Exception {
		String slow = group("type=1 hash=(-?\\d+) text=/slow\\]", 30000);
		// A frame may start with app//, as StackTraceElement text does for classes of the
		// application class loader.
		String frame = group("type=7 hash=(-?\\d+) text=(?:app//)?example.SlowServlet.doGet", 30000);
		// elapsed=\d{4,} needs at least 1000 ms, so the stack is taken while /slow is still
		// waiting.
		String stack = await("ActiveStackPack1 .* service=" + slow + " elapsed=\\d{4,} .* thread_state=TIMED_WAITING", 30000);
		// The frame hash must be a whole element of the stack list, bounded by [ , or ].
		assertTrue(stack, stack.matches(".*[\\[,]" + frame + "[,\\]].*"));
		long end = System.currentTimeMillis() + 60000;
		String dump = "";
		// Every second for up to 60 seconds, all dump files are read again and joined until one
		// holds ":::tx:::".
		while (dump.contains(":::tx:::") == false && System.currentTimeMillis() < end) {
			Thread.sleep(1000);
			dump = "";
			File[] files = new File(run.home, "dump").listFiles();
			for (int i = 0; files != null && i < files.length; i++)
				dump += new String(Files.readAllBytes(files[i].toPath()), "UTF-8");
		}
		assertTrue(dump, dump.contains(" /slow ") && dump.contains("example.SlowServlet.doGet"));
	}

	/**
	 * The custom counter task runs; the parameter key file is made and read again when changed;
	 * a change of valvadex.conf reaches the JMX categories and the hooks.
	 */
	@Test
	public void customTaskParamKeyAndReload() throws Exception {
		await("category=custom_threads .*threads=[1-9]", 30000);
		String key = new String(Files.readAllBytes(new File(run.home, "paramkey.txt").toPath()), "UTF-8");
		// Six upper-case letters or digits.
		assertTrue(key, key.matches("[A-Z0-9]{6}"));
		// The profile's cipher is HashUtil.hash of the key's UTF-8 bytes.
		await("ProfilePack .* cipher=" + HashUtil.hash(key.getBytes("UTF-8")) + " ", 30000);
		FileOutputStream out = new FileOutputStream(new File(run.home, "paramkey.txt"));
		out.write("example-key".getBytes("UTF-8"));
		out.close();
		String changed = "cipher=" + HashUtil.hash("example-key".getBytes("UTF-8")) + " ";
		long end = System.currentTimeMillis() + 30000;
		// Sends /hello each second, for up to 30 seconds, until the newest ProfilePack carries the
		// new key's hash.
		while (last("ProfilePack").contains(changed) == false && System.currentTimeMillis() < end) {
			AgentStartTest.get(url("/hello?name=k"));
			Thread.sleep(1000);
		}
		assertTrue(last("ProfilePack"), last("ProfilePack").contains(changed));

		// Appended, so the settings written at the start remain.
		FileWriter conf = new FileWriter(new File(run.home, "valvadex.conf"), true);
		conf.write("perfx_jmx@reloaded=java.lang:type=Runtime\nhook_service_patterns=example.ExampleServer$TaskServlet$1.run\n");
		conf.close();
		await("category=reloaded .*Uptime=[1-9]", 30000);
		AgentStartTest.get(url("/task?name=late"));
		// The $ signs in the class name are escaped here because await takes a regex, while the
		// conf line above holds them literally.
		await("type=1 hash=-?\\d+ text=example.ExampleServer\\$TaskServlet\\$1.run\\(\\)", 30000);
	}

	protected String await(String regex, long timeoutMs) throws InterruptedException {
		// On a JUnit-made instance this hands off to run, whose lines the collector fills.
		return this == run ? super.await(regex, timeoutMs) : run.await(regex, timeoutMs);
	}

	private String group(String regex, long timeoutMs) throws InterruptedException {
		// The line is matched again to pull out group 1, so regex needs one capturing group.
		Matcher m = Pattern.compile(regex).matcher(await(regex, timeoutMs));
		assertTrue(m.find());
		return m.group(1);
	}

	private String group(String regex) throws InterruptedException {
		return group(regex, 30000);
	}

	/**
	 * The newest line starting with prefix, or "" when there is none, which makes the contains
	 * checks fail.
	 */
	private String last(String prefix) {
		synchronized (run.lines) {
			for (int i = run.lines.size() - 1; i >= 0; i--) {
				if (run.lines.get(i).startsWith(prefix))
					return run.lines.get(i);
			}
		}
		return "";
	}

	private static String url(String path) {
		return "http://127.0.0.1:" + port + path;
	}

	/** Compiles one class against the agent jar into a jar whose manifest names it under attribute. */
	private static void jar(File jar, String attribute, String name, String source) throws IOException {
		File dir = Files.createTempDirectory("valvadex-jar").toFile();
		File src = new File(dir, name + ".java");
		Files.write(src.toPath(), source.getBytes("UTF-8"));
		int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", agentJar(), "-d", dir.getPath(), src.getPath());
		assertEquals(0, rc);
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().putValue(attribute, name);
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf);
		// The class has no package, so its one entry sits at the jar's root.
		out.putNextEntry(new JarEntry(name + ".class"));
		out.write(Files.readAllBytes(new File(dir, name + ".class").toPath()));
		out.close();
	}

	@AfterClass
	public static void stopAll() throws Exception {
		run.stop();
		if (redis != null)
			redis.destroyForcibly().waitFor();
	}
}
