/*
 * Makes a GET to /hello on this same server over loopback, using the port the request arrived on.
 * It reads only the status and closes the response stream, then reports the URL and status.
 */
package example;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Calls /hello of this application with HttpURLConnection: an outgoing HTTP call from a request.
 */
public class CallServlet extends HttpServlet {
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		URL url = new URL("http://127.0.0.1:" + req.getLocalPort() + "/hello?name=call");
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		int status = c.getResponseCode();
		// For a status of 400 or above, getInputStream throws an IOException, which propagates out
		// of doGet.
		c.getInputStream().close();
		resp.setContentType("text/plain");
		resp.getWriter().println("called " + url + " status " + status);
	}
}
