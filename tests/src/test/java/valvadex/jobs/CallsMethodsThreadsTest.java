/*
 * Each test first calls start with its settings: it opens the collector, writes a home whose conf
 * holds the collector's port, starts the example on a new port kept in port, and waits for the
 * agent to connect. The test then requests one path through get, waits through profile for the
 * ProfilePack of that path's hash, and checks it with has. msg builds the regex for one
 * MessageStep. What goes only to the agent's own log is read through agentLog.
 */
package valvadex.jobs;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import valvadex.util.HashUtil;

/**
 * Outgoing calls, sockets and files, method hooks, threads, Spring MVC exceptions, custom leaks
 * and user plug-ins, each on its servlet of the example application with the settings the README
 * names for it.
 */
public class CallsMethodsThreadsTest extends JobSupport {
	/**
	 * Set by start; get builds its URLs from it, so start must run before any get.
	 */
	private int port;

	private void start(String... conf) throws Exception {
		// The collector must come first, since home writes its port into valvadex.conf.
		startCollector();
		home(conf);
		port = freePort();
		example(port);
		await("agent connected", 60000);
	}

	private void get(String path) throws Exception {
		AgentStartTest.get("http://127.0.0.1:" + port + path);
	}

	/** The profile of the transaction named service. */
	private String profile(String service) throws InterruptedException {
		// The "(" after the hash ends the number, so a hash of 12 does not match a line with
		// service=123(.
		return await("ProfilePack .* service=" + HashUtil.hash(service) + "\\(", 30000);
	}

	private static String msg(String title, String desc) {
		// desc is a regex matched after any text, so callers escape brackets and parentheses in
		// it.
		return "MessageStep hash=" + HashUtil.hash(title) + " .*desc=" + desc;
	}

	private String agentLog() throws Exception {
		// Reads only the first file listed in the logs folder.
		File[] logs = new File(home, "logs").listFiles();
		return new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
	}

	private static void has(String line, String regex) {
		// find rather than matches, so the regex may match anywhere in the line.
		assertTrue(regex + " in " + line, Pattern.compile(regex).matcher(line).find());
	}

	@Test
	public void httpCallLinksCallee() throws Exception {
		start("mtrace_rate=100", "mtrace_auto_enabled=false");
		// The first call loads HttpURLConnection, which the agent hooks right after (AsyncRunner).
		get("/call");
		// Polls up to 300 times at 100 ms, about 30 seconds, then makes the second call whether or
		// not the hook line showed up.
		for (int i = 0; i < 300 && !agentLog().contains("redefined sun/net/www/protocol/http/HttpURLConnection"); i++)
			Thread.sleep(100);
		get("/call");
		// The callee is the /hello profile whose mcaller is nonzero.
		String callee = await("ProfilePack .* service=" + HashUtil.hash("/hello") + "\\(.* mtid=(-?\\d+) mcaller=-?[1-9]", 30000);
		// Group 1 is the callee's mtid, group 2 its caller's txid and group 3 the caller's step
		// id.
		Matcher m = Pattern.compile("mtid=(-?\\d+) mcaller=(-?\\d+) mcallerStepId=(\\d+) ").matcher(callee);
		assertTrue(callee, m.find());
		// The /call profile must have the callee's mcaller as its txid, share its mtid, and hold
		// an HttpcStepX whose stepId equals mcallerStepId. The trailing [ \]] stops a step id of 1
		// from matching 12.
		await("ProfilePack .* service=" + HashUtil.hash("/call") + "\\(.*txid=" + m.group(2) + " .*mtid=" + m.group(1)
				+ " .*HttpcStepX url=" + HashUtil.hash("/hello?name=call") + " .*port=" + port + " .*status=200 .*stepId="
				+ m.group(3) + "[ \\]]", 30000);
	}

	@Test
	public void socketAndFileSteps() throws Exception {
		start("hook_socket_enabled=true", "hook_file_enabled=true");
		get("/io");
		String p = profile("/io");
		has(p, "SocketStep .*port=" + port + " ");
		has(p, msg("FileWriteOpen", "\\S*example-io"));
		has(p, msg("FileReadOpen", "\\S*example-io"));
	}

	@Test
	public void methodHooks() throws Exception {
		start("hook_method_patterns=example.Calc.*", "hook_args_patterns=example.Calc.add",
				"hook_return_patterns=example.Calc.add", "hook_constructor_patterns=example.Calc.*",
				"hook_method_error_patterns=example.Calc.divide", "hook_mlog_patterns=example.Calc.add",
				"hook_method_debug_patterns=example.Calc.divide", "hook_method_stat_patterns=example.Calc.*");
		get("/method");
		String p = profile("/method");
		// A nonzero first digit, so error=0 fails.
		has(p, "error=-?[1-9]");
		has(p, "MethodStepX hash=" + HashUtil.hash("example.Calc.add(int,int)") + " ");
		has(p, msg("method-args", "example.Calc.add \\[2,3\\]"));
		has(p, msg("method-return", "example.Calc.add \\[5\\]"));
		has(p, msg("class-constructor", "example.Calc \\[Calc example\\]"));
		has(p, msg("DEBUG", "example.Calc.divide\\(int,int\\)"));
		has(agentLog(), "MLOG\\] example.Calc.add\\(int,int\\)");
	}

	@Test
	public void workOnOtherThreadsStaysInRequest() throws Exception {
		start("trace_thread_start_enabled=true", "hook_args_patterns=example.Calc.add");
		get("/async");
		String p = profile("/async");
		has(p, msg("THREAD START", "Thread-"));
		has(p, msg("method-args", "example.Calc.add \\[1,1\\]"));
		has(p, msg("method-args", "example.Calc.add \\[2,2\\]"));
		// The add [3,3] message must follow a MethodStepX named hystrix in the same profile line.
		has(p, "MethodStepX hash=" + HashUtil.hash("hystrix") + " .*" + msg("method-args", "example.Calc.add \\[3,3\\]"));
	}

	@Test
	public void springHandledExceptionIsAnError() throws Exception {
		start();
		get("/spring/fail");
		has(profile("/spring/fail"), "error=-?[1-9]");
		await("type=5 hash=-?\\d+ text=java.lang.IllegalStateException\\]", 30000);
	}

	@Test
	public void customLeakHoldersAndPlugins() throws Exception {
		start("hook_custom_open_patterns=example.Registry.open", "hook_custom_close_patterns=example.Registry.close",
				"collection_nonstatic_holders=example.Registry", "hook_trace_helper_patterns=example.Registry.open",
				"plugin_access_jarfiles=true");
		File plugins = new File(home, "plugin");
		plugins.mkdirs();
		// The plug-in jar is copied in after the agent has connected and before the first request
		// to /leak.
		Files.copy(new File(System.getProperty("example.servlet"), "example-plugin.jar").toPath(),
				new File(plugins, "example-plugin.jar").toPath());
		get("/leak?name=a");
		String p = profile("/leak");
		has(p, "error=-?[1-9]");
		has(p, msg("CUSTOM-OPEN", "example.Registry.open"));
		has(p, msg("PLUGIN", "http start /leak"));
		has(p, msg("PLUGIN", "helper open \\[a\\]"));
		await("text=custom leak\\]", 30000);
		has(agentLog(), "COLLECTION\\] holder example.Registry");
	}
}
