/*
 * Each request runs Calc.add three ways: on a new thread that is joined at once, on the two-thread
 * pool shared by all requests, and on rx's io scheduler, blocking for the single value. It then
 * writes the three sums, 2, 4 and 6. Any failure is wrapped in an IOException.
 */
package example;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Hands Calc.add to a new thread (1+1), to an executor (2+2) and to an rx scheduler (3+3), and
 * waits for the three results.
 */
public class AsyncServlet extends HttpServlet {
	private static final ExecutorService executor = Executors.newFixedThreadPool(2);

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		final Calc calc = new Calc("async");
		// A one-element array lets the anonymous Runnable store its result, since captured locals
		// must be final; join below makes the write visible before sum[0] is read.
		final int[] sum = new int[1];
		Thread t = new Thread(new Runnable() {
			public void run() {
				sum[0] = calc.add(1, 1);
			}
		});
		t.start();
		try {
			t.join();
			int pooled = executor.submit(() -> calc.add(2, 2)).get();
			int rx = Observable.fromCallable(new Callable<Integer>() {
				public Integer call() {
					return calc.add(3, 3);
				}
			}).subscribeOn(Schedulers.io()).toBlocking().single();
			resp.setContentType("text/plain");
			resp.getWriter().println("thread " + sum[0] + " executor " + pooled + " rx " + rx);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
