package example;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import valvadex.v1.ITask;
import valvadex.v1.Method;
import valvadex.v1.MethodCtx;
import valvadex.v1.TaskExecutor;
import valvadex.v1.TaskResult;
import valvadex.v1.Trace;

/**
 * Calls the application API valvadex.v1, which the agent fills at load: a method step and a
 * message step in the request's profile, and a task whose counts are sent every 5 seconds.
 */
public class ApiServlet extends HttpServlet {
	private final AtomicLong requests = new AtomicLong();

	public void init() {
		// Registered once per servlet instance at init, under "example.api", every 5000 ms.
		TaskExecutor.regist("example.api", 5000, new ITask() {
			public void process(TaskResult result) {
				result.tag("servlet", "api");
				// Reads the count while request threads raise it; AtomicLong keeps both sides
				// consistent.
				result.field("requests", requests.get());
			}
		});
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		MethodCtx m = Method.start("example.ApiServlet.lookup");
		String name = req.getParameter("name");
		Method.end(m, null);
		// The cast wraps to a negative value past 2147483647 requests.
		Trace.step("example.api.step", "name=" + name, 0, (int) requests.incrementAndGet());
		resp.setContentType("text/plain");
		resp.getWriter().println("api " + name + " txid=" + Trace.txid());
	}
}
