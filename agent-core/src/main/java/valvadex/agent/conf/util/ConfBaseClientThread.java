/*
 * Runs one daemon thread, created and started on the first getInstance call. In each round it
 * either fetches the central settings or clears them, then sleeps ten seconds. Each poll opens a
 * fresh socket and reads to end of stream. The answer goes to BaseConfig only when it differs from
 * what is held, so an unchanged answer causes no reload. Any failure is logged and the loop
 * carries on.
 */
package valvadex.agent.conf.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.util.ThreadUtil;

/**
 * Polls the configuration server confbase_host:confbase_port. Protocol: the client sends the line
 * "GET <confbase_id>\n" (UTF-8); the server answers with the settings in properties-file text and
 * closes the connection. A changed answer replaces BaseConfig.property, and the next
 * Configure.reload merges it. When confbase_enabled turns false the central settings are dropped.
 */
public class ConfBaseClientThread extends Thread {

	private static ConfBaseClientThread instance;

	public static synchronized ConfBaseClientThread getInstance() {
		if (instance == null) {
			instance = new ConfBaseClientThread();
			// Has to come before start, because calling setDaemon on a started thread throws
			// IllegalThreadStateException.
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	private static final long POLL_INTERVAL = 10000;
	private static final int MAX_BYTES = 1024 * 1024;

	private final Configure conf = Configure.getInstance();

	public void run() {
		while (true) {
			try {
				if (conf.confbase_enabled) {
					if (conf.confbase_host.length() > 0) {
						poll();
					}
				} else if (BaseConfig.property != null) {
					BaseConfig.update(null);
				}
			} catch (Throwable t) {
				Logger.println("CONFBASE", 60, "confbase " + conf.confbase_host + ":" + conf.confbase_port + " " + t);
			}
			ThreadUtil.sleep(POLL_INTERVAL);
		}
	}

	private void poll() throws Exception {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(conf.confbase_host, conf.confbase_port), conf.tcp_connection_timeout);
			socket.setSoTimeout(conf.tcp_so_timeout);
			OutputStream out = socket.getOutputStream();
			out.write(("GET " + conf.confbase_id + "\n").getBytes("UTF-8"));
			out.flush();

			InputStream in = socket.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) >= 0) {
				buf.write(b, 0, n);
				// Checked after each chunk, so at most MAX_BYTES plus one 4096-byte read is
				// buffered before the answer is rejected.
				if (buf.size() > MAX_BYTES) {
					throw new IllegalStateException("answer over " + MAX_BYTES + " bytes");
				}
			}
			Properties p = new Properties();
			// Decoded as UTF-8 first, unlike Properties.load on a stream, which reads ISO-8859-1.
			p.load(new StringReader(new String(buf.toByteArray(), "UTF-8")));
			// Properties.equals compares entries and is false against a null property, so the
			// first answer is always stored, even an empty one.
			if (p.equals(BaseConfig.property)) {
				return;
			}
			BaseConfig.update(p);
			Logger.println("CONFBASE", "received " + p.size() + " settings from " + conf.confbase_host + ":" + conf.confbase_port);
		} finally {
			try {
				socket.close();
			} catch (Throwable t) {
			}
		}
	}
}
