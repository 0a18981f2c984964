/*
 * Each request opens a Registry named by the name parameter. Unless close is exactly "true", the
 * Registry is left open and its only reference is dropped when doGet returns.
 */
package example;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Opens a Registry and closes it only when close=true.
 */
public class LeakServlet extends HttpServlet {
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Registry r = new Registry().open(req.getParameter("name"));
		// Calling equals on the literal treats a missing close parameter (null) as false, without
		// a NullPointerException.
		if ("true".equals(req.getParameter("close")))
			r.close();
		resp.setContentType("text/plain");
		resp.getWriter().println("registry opened");
	}
}
