/*
 * Stand-in for the Kubernetes master agent of the cluster, which cannot be had. It answers the
 * agent's KubeClient (keys master_agent_host, master_agent_port; on when POD_NAME is set) with
 * this machine's CPU use, as the JVM's OperatingSystemMXBean measures it, and prints each answer.
 *
 * Protocol: GET /container?pod=<POD_NAME>&container=<container id> is answered with
 * {"cpu": <percent>}; 503 while the machine's figure is not available.
 *
 * Usage: java valvadex.stub.masteragent.MasterAgent [port]
 *   port  default 6700, bound to 127.0.0.1
 */
package valvadex.stub.masteragent;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class MasterAgent {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 6700;
		start(port, System.out);
		System.out.println("master agent listening on 127.0.0.1:" + port);
	}

	/**
	 * Serves on 127.0.0.1:port (0 = any free port) until the returned server is stopped.
	 */
	public static HttpServer start(int port, final PrintStream out) throws IOException {
		final com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory
				.getOperatingSystemMXBean();
		os.getSystemCpuLoad();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
		server.createContext("/container", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				double load = os.getSystemCpuLoad();
				String query = x.getRequestURI().getQuery();
				if (load < 0) {
					out.println("container " + query + " -> no figure yet");
					answer(x, 503, "");
					return;
				}
				float cpu = (float) (load * 100);
				out.println("container " + query + " -> cpu=" + cpu);
				answer(x, 200, "{\"cpu\": " + cpu + "}");
			}
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange x, int code, String body) throws IOException {
		byte[] b = body.getBytes("UTF-8");
		x.getResponseHeaders().set("Content-Type", "application/json");
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		OutputStream o = x.getResponseBody();
		o.write(b);
		o.close();
	}
}
