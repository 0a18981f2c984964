/*
 * Starts an embedded Tomcat on the given port, using a per-port base directory under
 * java.io.tmpdir. It serves one root context with HelloServlet at /hello, then blocks in await
 * until the server shuts down.
 */
package example.jakarta;

import java.io.File;
import java.io.IOException;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * An example application for the jakarta plug-in: an embedded Tomcat 10.1 serving /hello.
 * Usage: JakartaServer [port] (default 8080).
 */
public class JakartaServer {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Tomcat tomcat = new Tomcat();
		// A base directory per port lets two instances on different ports run without sharing a
		// work directory.
		tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "valvadex-jakarta-" + port).getPath());
		tomcat.setPort(port);
		// getConnector creates the default HTTP connector on the port set above; Tomcat would not
		// listen without one.
		tomcat.getConnector();
		Context ctx = tomcat.addContext("", null);
		Tomcat.addServlet(ctx, "hello", new HelloServlet());
		ctx.addServletMappingDecoded("/hello", "hello");
		tomcat.start();
		System.out.println("jakarta example started on port " + port);
		tomcat.getServer().await();
	}

	public static class HelloServlet extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.setContentType("text/plain");
			// A missing name parameter prints "hello null".
			resp.getWriter().println("hello " + req.getParameter("name"));
		}
	}
}
