package example;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs one line through Logback (its console appender writes it to stdout), one through Log4j
 * and one to stderr: the sources the agent's log sink captures.
 */
public class LogServlet extends HttpServlet {
	private static final Logger log = LoggerFactory.getLogger(LogServlet.class);

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String name = req.getParameter("name");
		// The {} is filled by the logger; a missing name prints as null.
		log.info("hello {} from logback", name);
		// Looked up on each call; Log4j gives back the same logger for the same class.
		LogManager.getLogger(LogServlet.class).error("hello {} from log4j", name);
		System.err.println("hello " + name + " on stderr");
		resp.setContentType("text/plain");
		resp.getWriter().println("logged " + name);
	}
}
