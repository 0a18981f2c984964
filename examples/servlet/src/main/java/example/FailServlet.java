package example;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Fails every request with an exception, which the container answers with status 500.
 */
public class FailServlet extends HttpServlet {
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		// The declared ServletException is never thrown; the unchecked exception leaves every
		// call.
		throw new IllegalStateException("example failure " + req.getParameter("name"));
	}
}
