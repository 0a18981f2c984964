/*
 * Stand-in for the EC2 instance metadata service and the ECS task metadata endpoint, which exist
 * only on AWS. It serves the instance metadata it is started with and, for ECS, this machine's own
 * figures, and prints each request with what it answered.
 *
 * EC2, for the agent's aws_meta_data_url=http://127.0.0.1:<port>/latest/meta-data/
 * (AwsTagHelper, agent_meta_tags_aws_enabled; KicCheck, kic_enabled):
 *   /latest/meta-data/                              the names below, one a line
 *   /latest/meta-data/<path>                        <path>=<value> as started, e.g. instance-id=i-1
 *   /latest/meta-data/placement/availability-zone   zone=<zone>
 *   /latest/meta-data/tags/instance                 the tag names, one a line
 *   /latest/meta-data/tags/instance/<name>          tag.<name>=<value>
 * ECS, for the agent's environment ECS_CONTAINER_METADATA_URI_V4=http://127.0.0.1:<port>/ecs
 * (AwsEcsClientThread):
 *   /ecs/task    {"Limits":{"CPU": this machine's processors}}
 *   /ecs/stats   cpu_stats from /proc/stat now, precpu_stats at the previous request (or start),
 *                memory_stats from /proc/meminfo; printed as the cpu and mem_pct they give
 *
 * Usage: java valvadex.stub.awsmeta.AwsMetadataServer [port] [zone=<zone>] [tag.<name>=<value> ...] [<path>=<value> ...]
 *   port  default 6900, bound to 127.0.0.1
 */
package valvadex.stub.awsmeta;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class AwsMetadataServer {

	private static final String META = "/latest/meta-data/";
	/** Nanoseconds per jiffy of /proc/stat (USER_HZ 100). */
	private static final long NS_PER_TICK = 10000000L;

	private final Map<String, String> meta = new LinkedHashMap<String, String>();
	private final PrintStream out;
	private long[] previous;

	public static void main(String[] args) throws Exception {
		int port = 6900;
		int i = 0;
		if (args.length > 0 && args[0].matches("\\d+")) {
			port = Integer.parseInt(args[0]);
			i = 1;
		}
		start(port, Arrays.copyOfRange(args, i, args.length), System.out);
		System.out.println("aws metadata listening on 127.0.0.1:" + port);
	}

	/**
	 * Serves on 127.0.0.1:port (0 = any free port) until the returned server is stopped.
	 */
	public static HttpServer start(int port, String[] args, PrintStream out) throws IOException {
		final AwsMetadataServer m = new AwsMetadataServer(args, out);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				m.handle(x);
			}
		});
		server.start();
		return server;
	}

	AwsMetadataServer(String[] args, PrintStream out) throws IOException {
		this.out = out;
		StringBuilder tags = new StringBuilder();
		for (String a : args) {
			int x = a.indexOf('=');
			if (x <= 0)
				continue;
			String key = a.substring(0, x);
			String value = a.substring(x + 1);
			if (key.equals("zone")) {
				meta.put("placement/availability-zone", value);
			} else if (key.startsWith("tag.")) {
				meta.put("tags/instance/" + key.substring(4), value);
				tags.append(tags.length() > 0 ? "\n" : "").append(key.substring(4));
			} else {
				meta.put(key, value);
			}
		}
		if (tags.length() > 0)
			meta.put("tags/instance", tags.toString());
		previous = procStat();
	}

	/**
	 * Answers any method without a session token; the real EC2 service, under IMDSv2, first hands
	 * out a token by PUT and, where tokens are required, refuses requests without one.
	 */
	void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		String body = null;
		String shown = null;
		if (path.equals(META)) {
			body = listing();
		} else if (path.startsWith(META)) {
			body = meta.get(path.substring(META.length()));
		} else if (path.equals("/ecs/task")) {
			// The real ECS task endpoint gives many more fields; here only Limits.CPU, as this
			// machine's processor count.
			body = "{\"Limits\":{\"CPU\":" + Runtime.getRuntime().availableProcessors() + "}}";
		} else if (path.equals("/ecs/stats")) {
			StringBuilder s = new StringBuilder();
			body = stats(s);
			shown = s.toString();
		}
		out.println("GET " + path + " -> "
				+ (body == null ? "404" : shown != null ? shown : body.replace('\n', ',')));
		byte[] b = body == null ? new byte[0] : body.getBytes("UTF-8");
		x.sendResponseHeaders(body == null ? 404 : 200, b.length == 0 ? -1 : b.length);
		OutputStream o = x.getResponseBody();
		o.write(b);
		o.close();
	}

	/**
	 * The first path segment of each name, with '/' after those that have more below.
	 */
	private String listing() {
		Set<String> names = new LinkedHashSet<String>();
		for (String key : meta.keySet()) {
			int x = key.indexOf('/');
			names.add(x < 0 ? key : key.substring(0, x + 1));
		}
		StringBuilder sb = new StringBuilder();
		for (String n : names)
			sb.append(sb.length() > 0 ? "\n" : "").append(n);
		return sb.toString();
	}

	/**
	 * ECS container stats; shown gets the cpu and mem_pct that the agent computes from them.
	 */
	private synchronized String stats(StringBuilder shown) throws IOException {
		long[] pre = previous;
		long[] now = procStat();
		previous = now;
		float cpu = (now[1] - pre[1]) * 100f / (now[0] - pre[0]);
		float mem = (now[4] - now[5]) * 100f / now[4];
		shown.append("cpu=").append(cpu).append(" mem_pct=").append(mem);
		// Memory is the host's: limit is MemTotal and usage is MemTotal minus MemAvailable, not
		// the container's cgroup figures that Docker's stats report.
		return "{\"precpu_stats\":" + cpu(pre) + ",\"cpu_stats\":" + cpu(now) + ",\"memory_stats\":{\"usage\":"
				+ (now[4] - now[5]) + ",\"limit\":" + now[4] + "}}";
	}

	private static String cpu(long[] t) {
		return "{\"system_cpu_usage\":" + t[0] + ",\"cpu_usage\":{\"total_usage\":" + t[1]
				+ ",\"usage_in_kernelmode\":" + t[2] + ",\"usage_in_usermode\":" + t[3] + "}}";
	}

	/**
	 * Total, busy, kernel and user time of all CPUs in ns from /proc/stat, then MemTotal and
	 * MemAvailable in bytes from /proc/meminfo.
	 */
	private static long[] procStat() throws IOException {
		long[] t = new long[6];
		BufferedReader in = new BufferedReader(new FileReader("/proc/stat"));
		try {
			String[] f = in.readLine().trim().split("\\s+");
			long[] v = new long[9];
			for (int i = 1; i < f.length && i < v.length; i++)
				v[i] = Long.parseLong(f[i]);
			// user nice system idle iowait irq softirq steal
			for (int i = 1; i <= 8; i++)
				t[0] += v[i];
			t[1] = t[0] - v[4] - v[5];
			t[2] = v[3] + v[6] + v[7];
			t[3] = v[1] + v[2];
		} finally {
			in.close();
		}
		for (int i = 0; i < 4; i++)
			t[i] *= NS_PER_TICK;
		in = new BufferedReader(new FileReader("/proc/meminfo"));
		try {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				String[] f = line.split("\\s+");
				if (f[0].equals("MemTotal:"))
					t[4] = Long.parseLong(f[1]) * 1024;
				else if (f[0].equals("MemAvailable:"))
					t[5] = Long.parseLong(f[1]) * 1024;
			}
		} finally {
			in.close();
		}
		return t;
	}
}
