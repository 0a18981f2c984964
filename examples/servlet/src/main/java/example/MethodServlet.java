/*
 * One request builds a Calc, adds 2 and 3, then divides 1 by 0 and catches the
 * ArithmeticException. The response is "Calc example add 5 divide failed: / by zero".
 */
package example;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Calls Calc: add(2, 3), then divide(1, 0), whose ArithmeticException is caught here.
 */
public class MethodServlet extends HttpServlet {
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Calc calc = new Calc("example");
		// Concatenation calls calc.toString(), giving "Calc example add 5".
		String out = calc + " add " + calc.add(2, 3);
		try {
			out += " divide " + calc.divide(1, 0);
		} catch (ArithmeticException e) {
			// Integer division by zero throws with the message "/ by zero", which is appended
			// instead of a quotient.
			out += " divide failed: " + e.getMessage();
		}
		resp.setContentType("text/plain");
		resp.getWriter().println(out);
	}
}
