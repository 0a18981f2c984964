package example;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers after the number of milliseconds in the parameter ms (default 10000): a transaction
 * that stays active for a while.
 */
public class SlowServlet extends HttpServlet {
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String ms = req.getParameter("ms");
		try {
			// A non-numeric ms throws NumberFormatException; a negative one makes sleep throw
			// IllegalArgumentException.
			Thread.sleep(ms == null ? 10000 : Long.parseLong(ms));
		} catch (InterruptedException e) {
		}
		resp.setContentType("text/plain");
		// Prints "slept null" when ms is absent.
		resp.getWriter().println("slept " + ms);
	}
}
