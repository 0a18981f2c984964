package example;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Counts its visits in Redis through a Jedis pool, made at the first request from the system
 * properties redis.host and redis.port (default 127.0.0.1:6379).
 */
public class RedisServlet extends HttpServlet {
	private JedisPool pool;

	/**
	 * synchronized so concurrent first requests build one pool; every later call still takes the
	 * lock.
	 */
	private synchronized JedisPool pool() {
		if (pool == null) {
			// Integer.getInteger gives 6379 when redis.port is unset or not a number.
			pool = new JedisPool(System.getProperty("redis.host", "127.0.0.1"), Integer.getInteger("redis.port", 6379));
		}
		return pool;
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Jedis jedis = pool().getResource();
		try {
			resp.setContentType("text/plain");
			resp.getWriter().println("visits " + jedis.incr("example:visits"));
		} finally {
			// Gives the connection back to the pool.
			jedis.close();
		}
	}
}
