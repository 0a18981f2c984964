package valvadex.jobs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.After;

import com.sun.net.httpserver.HttpServer;

import valvadex.stub.awsmeta.AwsMetadataServer;
import valvadex.stub.collector.Collector;

/**
 * Runs the agent the way its users do: a child JVM with -javaagent on an example application,
 * against the stand-in collector started here on a free port.
 */
public abstract class JobSupport {

	protected final List<String> lines = new ArrayList<String>();
	protected ServerSocket collector;
	protected File home;
	/** Prints into lines, as the collector does; for the stand-ins a test starts. */
	protected PrintStream out;
	/** The EC2/ECS metadata stand-in that home() points the agent at. */
	protected HttpServer awsMeta;
	/** Environment added for the child JVMs. */
	protected final Map<String, String> env = new HashMap<String, String>();
	private final List<Process> processes = new ArrayList<Process>();

	/** Starts the collector, which sends each agent the requests; each printed line lands in lines. */
	protected void startCollector(String... requests) throws IOException {
		// Port 0 takes any free loopback port; home() writes the chosen port into valvadex.conf,
		// so startCollector must run before home().
		collector = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		OutputStream sink = new OutputStream() {
			ByteArrayOutputStream line = new ByteArrayOutputStream();

			// Bytes gather until '\n'. Text after the last newline never reaches lines. Each line
			// is decoded with the platform charset.
			public void write(int b) {
				if (b != '\n') {
					line.write(b);
					return;
				}
				// The lock and notifyAll wake await() on every new line.
				synchronized (lines) {
					lines.add(new String(line.toByteArray()));
					lines.notifyAll();
				}
				line.reset();
			}
		};
		// Autoflush, so each println reaches the sink at once.
		out = new PrintStream(sink, true);
		final Collector c = new Collector(null, out);
		for (String r : requests)
			c.addRequest(r);
		Thread t = new Thread("collector") {
			public void run() {
				try {
					// listen ends by exception when stop() closes the socket. That exception is
					// dropped on purpose.
					c.listen(collector);
				} catch (IOException e) {
				}
			}
		};
		// Daemon, so this thread never keeps the test JVM alive.
		t.setDaemon(true);
		t.start();
	}

	/** Starts the EC2/ECS metadata stand-in with its arguments (zone=, tag.name=value, ...). */
	protected void startAwsMeta(String... args) throws IOException {
		awsMeta = AwsMetadataServer.start(0, args, out);
	}

	/**
	 * A fresh valvadex.home whose valvadex.conf points at the collector and the metadata stand-in
	 * (one without metadata unless the test started its own), plus the given lines.
	 */
	protected File home(String... conf) throws IOException {
		// The metadata server must be running before the conf is written, since its port goes into
		// the conf. It prints to out, which startCollector sets.
		if (awsMeta == null)
			startAwsMeta();
		home = Files.createTempDirectory("valvadex-home").toFile();
		StringBuilder sb = new StringBuilder();
		sb.append("valvadex.server.host=127.0.0.1\n");
		sb.append("valvadex.server.port=").append(collector.getLocalPort()).append('\n');
		sb.append("aws_meta_data_url=http://127.0.0.1:").append(awsMeta.getAddress().getPort()).append("/latest/meta-data/\n");
		for (String s : conf)
			sb.append(s).append('\n');
		FileOutputStream out = new FileOutputStream(new File(home, "valvadex.conf"));
		out.write(sb.toString().getBytes("UTF-8"));
		out.close();
		return home;
	}

	/** A child JVM: java [jvmArgs] -Dvalvadex.home=home -cp classpath main args; output to home/out.txt. */
	protected Process java(List<String> jvmArgs, String classpath, String main, String... args) throws IOException {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.addAll(jvmArgs);
		// Requires home() first; otherwise the child gets valvadex.home=null.
		cmd.add("-Dvalvadex.home=" + home);
		cmd.add("-cp");
		cmd.add(classpath);
		cmd.add(main);
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(new File(home, "out.txt"));
		// Added on top of the environment the child inherits from this JVM.
		pb.environment().putAll(env);
		Process p = pb.start();
		processes.add(p);
		return p;
	}

	/** The example servlet application with the agent. */
	protected Process example(int port) throws IOException {
		String target = System.getProperty("example.servlet");
		return java(Arrays.asList("-javaagent:" + agentJar()), target + "/classes" + File.pathSeparator + target + "/lib/*",
				"example.ExampleServer", String.valueOf(port));
	}

	protected static String agentJar() {
		return new File(System.getProperty("agent.jar")).getAbsolutePath();
	}

	protected static int freePort() throws IOException {
		// The socket is closed again so the child can bind the port.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** Waits for a collector line that matches regex, and returns it. */
	protected String await(String regex, long timeoutMs) throws InterruptedException {
		Pattern p = Pattern.compile(regex);
		long end = System.currentTimeMillis() + timeoutMs;
		// Starting at 0 means lines printed before this call also match.
		int seen = 0;
		synchronized (lines) {
			while (true) {
				// seen keeps its place across waits, so each line is tested only once.
				for (; seen < lines.size(); seen++) {
					if (p.matcher(lines.get(seen)).find())
						return lines.get(seen);
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					throw new AssertionError("no collector line matches " + regex + " in "
							+ lines.subList(Math.max(0, lines.size() - 30), lines.size()));
				// Woken by the sink or by the timeout. The loop rechecks the list and the time
				// either way.
				lines.wait(left);
			}
		}
	}

	@After
	public void stop() throws Exception {
		for (Process p : processes) {
			// The wait makes sure each child has exited before the collector and the metadata
			// server close.
			p.destroyForcibly().waitFor();
		}
		if (collector != null)
			collector.close();
		if (awsMeta != null)
			awsMeta.stop(0);
	}
}
