package example;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * An example application to run the agent in: an embedded Tomcat serving its servlets.
 * Usage: ExampleServer [port] (default 8080).
 */
public class ExampleServer {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Tomcat tomcat = new Tomcat();
		// A per-port base directory keeps two servers on different ports from sharing Tomcat's
		// work files.
		tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "valvadex-example-" + port).getPath());
		tomcat.setPort(port);
		// Registers the MBeans under Catalina, as a standalone Tomcat does.
		tomcat.getEngine().setName("Catalina");
		// Creates the default HTTP connector on the port set above; without it Tomcat would not
		// listen.
		tomcat.getConnector();
		Context ctx = tomcat.addContext("", null);
		Tomcat.addServlet(ctx, "hello", new HelloServlet());
		ctx.addServletMappingDecoded("/hello", "hello");
		Tomcat.addServlet(ctx, "task", new TaskServlet());
		ctx.addServletMappingDecoded("/task", "task");
		Tomcat.addServlet(ctx, "log", new LogServlet());
		ctx.addServletMappingDecoded("/log", "log");
		Tomcat.addServlet(ctx, "api", new ApiServlet());
		ctx.addServletMappingDecoded("/api", "api");
		// addServlet returns the servlet's wrapper, whose addMapping registers /sql directly.
		Tomcat.addServlet(ctx, "sql", new SqlServlet()).addMapping("/sql");
		Tomcat.addServlet(ctx, "call", new CallServlet());
		ctx.addServletMappingDecoded("/call", "call");
		Tomcat.addServlet(ctx, "io", new IoServlet());
		ctx.addServletMappingDecoded("/io", "io");
		Tomcat.addServlet(ctx, "method", new MethodServlet());
		ctx.addServletMappingDecoded("/method", "method");
		Tomcat.addServlet(ctx, "async", new AsyncServlet());
		ctx.addServletMappingDecoded("/async", "async");
		Tomcat.addServlet(ctx, "spring", SpringConfig.dispatcher());
		// The wildcard sends every path below /spring to the Spring dispatcher, which resolves the
		// rest of the path itself.
		ctx.addServletMappingDecoded("/spring/*", "spring");
		Tomcat.addServlet(ctx, "leak", new LeakServlet());
		ctx.addServletMappingDecoded("/leak", "leak");
		Tomcat.addServlet(ctx, "fail", new FailServlet());
		ctx.addServletMappingDecoded("/fail", "fail");
		Tomcat.addServlet(ctx, "redis", new RedisServlet());
		ctx.addServletMappingDecoded("/redis", "redis");
		Tomcat.addServlet(ctx, "slow", new SlowServlet());
		ctx.addServletMappingDecoded("/slow", "slow");
		tomcat.start();
		System.out.println("example started on port " + port);
		// Keeps main blocked until the server is told to shut down.
		tomcat.getServer().await();
	}

	/**
	 * Hands work to a new thread: outside a request, work() is a service transaction when
	 * hook_service_patterns names it.
	 */
	public static class TaskServlet extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			final String name = req.getParameter("name");
			// A Runnable rather than a Thread subclass, so its class loads at the first request.
			Thread t = new Thread(new Runnable() {
				public void run() {
					work(name);
				}
			});
			// The response is written without waiting for t, so the answer can go out before work
			// has run.
			t.start();
			resp.setContentType("text/plain");
			resp.getWriter().println("task started");
		}
	}

	/**
	 * Its result is not used by the thread that calls it.
	 */
	public static String work(String name) {
		return "worked " + name;
	}

	public static class HelloServlet extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.setContentType("text/plain");
			// A missing name parameter prints "hello null".
			resp.getWriter().println("hello " + req.getParameter("name"));
		}
	}
}
