package valvadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.Test;

/** The plug-ins embedded in the agent jar: jakarta (weaving-jakarta), valvadex-v1 (v1), valvadex-weaving-v1 (weaving-v1). */
public class WeavingPluginsTest extends JobSupport {

	/** A request to the Tomcat 10.1 example is traced by the jakarta plug-in. */
	@Test
	public void jakartaRequestIsTraced() throws Exception {
		int port = jakarta();
		assertEquals(200, AgentStartTest.get("http://127.0.0.1:" + port + "/hello?name=x"));
		String profile = await("ProfilePack .* service=-?\\d+.* status=200", 30000);
		String text = await("type=1 hash=-?\\d+ text=/hello\\]", 30000);
		// Keeps only the hash digits of the matched line.
		String hash = text.replaceAll(".*type=1 hash=(-?\\d+) text=/hello\\].*", "$1");
		// The '(' ends the hash so a longer hash with the same digits does not match.
		assertTrue(profile, profile.contains("service=" + hash + "("));
	}

	/** A request the jakarta plug-in rejects is ended once: one profile, counted once. */
	@Test
	public void jakartaRejectIsEndedOnce() throws Exception {
		int port = jakarta("throttle_enabled=true", "throttle_limit=0");
		AgentStartTest.get("http://127.0.0.1:" + port + "/hello?name=x");
		// The trailing space stops txid=12 from matching txid=123.
		String txid = await("ProfilePack .* txid=-?\\d+", 30000).replaceAll(".* (txid=-?\\d+) .*", "$1 ");
		String counter = await("CounterPack1 .* service_count=[1-9]", 30000);
		// Trailing space, so a count of 10 or more fails.
		assertTrue(counter, counter.contains("service_count=1 "));
		// The sink thread adds lines concurrently. One matching line means one profile for the
		// rejected request.
		synchronized (lines) {
			assertEquals(1, lines.stream().filter(l -> l.contains(txid)).count());
		}
	}

	/** The jakarta example with the agent, started with the given settings; returns its port. */
	private int jakarta(String... conf) throws Exception {
		startCollector();
		home(conf);
		int port = freePort();
		String target = System.getProperty("example.jakarta");
		java(Arrays.asList("-javaagent:" + agentJar()), target + "/classes" + File.pathSeparator + target + "/lib/*",
				"example.jakarta.JakartaServer", String.valueOf(port));
		await("agent connected", 60000);
		return port;
	}

	/** The servlet example's valvadex.v1 calls: steps in the request's profile, and the task's pack. */
	@Test
	public void applicationApiReachesTheCollector() throws Exception {
		startCollector();
		home();
		int port = freePort();
		example(port);
		await("agent connected", 60000);
		AgentStartTest.get("http://127.0.0.1:" + port + "/api?name=x");
		await("ProfilePack .*\\[MethodStepX .*\\[MessageStep .* desc=name=x", 30000);
		await("type=6 hash=-?\\d+ text=example.ApiServlet.lookup\\]", 30000);
		await("TagCountPack .* category=example.api .*fields=\\{requests=1\\}", 30000);
	}

	/** A plug-in in instrument/ that bundles valvadex.weaving.v1 copies is pre-woven, and its calls work. */
	@Test
	public void bundledWeavingApiIsPreWoven() throws Exception {
		startCollector();
		home();
		File instrument = new File(home, "instrument");
		instrument.mkdir();
		demoPlugin(new File(instrument, "demo.jar"));
		int port = freePort();
		example(port);
		await("agent connected", 60000);
		AgentStartTest.get("http://127.0.0.1:" + port + "/task?name=y");
		await("type=1 hash=-?\\d+ text=demo.work\\]", 30000);
		// Only the first file in logs is read.
		File[] logs = new File(home, "logs").listFiles();
		String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
		assertTrue(log, log.contains("Load [demo] pre-woven"));
	}

	/** Compiles the sources under demo-plugin/ against the agent jar and packs their classes into jar. */
	private static void demoPlugin(File jar) throws Exception {
		// toURI into a Path needs demo-plugin as a directory. Inside a jar it would fail.
		Path src = Paths.get(WeavingPluginsTest.class.getResource("/demo-plugin").toURI());
		Path out = Files.createTempDirectory("demo-plugin");
		// --release 8 compiles against the Java 8 API and writes class files that Java 8 loads.
		List<String> args = new ArrayList<String>(Arrays.asList("--release", "8", "-cp", agentJar(), "-d", out.toString()));
		try (Stream<Path> s = Files.walk(src)) {
			args.addAll(s.filter(p -> p.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList()));
		}
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
		try (JarOutputStream jo = new JarOutputStream(new FileOutputStream(jar)); Stream<Path> s = Files.walk(out)) {
			for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
				// Entry names are relative and use '/', as jar entries require on every OS.
				jo.putNextEntry(new JarEntry(out.relativize(p).toString().replace(File.separatorChar, '/')));
				jo.write(Files.readAllBytes(p));
				jo.closeEntry();
			}
		}
	}
}
