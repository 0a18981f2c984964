/*
 * A fake collector, started once for the class, accepts the agent's TCP session, decodes each
 * frame into a pack and queues it. Tests set ConfLogSink statics, emit lines through LogTracer and
 * take packs from the queue with next. The configuration is static and shared, so reset restores
 * the defaults before each test. The collector must be listening and the port written into
 * Configure before TcpSession connects.
 */
package valvadex.logsink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.net.TcpSession;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.io.DataInputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.pack.ZipPack;
import valvadex.logsink.fw.LogTracer;

/**
 * LogTracer's rules and ZipSendProxyThread's batching, seen as the collector sees them: the packs
 * the agent writes to a socket that this test reads.
 */
public class LogSinkTest {
	private static final BlockingQueue<AbstractPack> received = new LinkedBlockingQueue<AbstractPack>();

	@BeforeClass
	public static void collector() throws IOException {
		// Port 0 lets the system pick a free loopback port, which is then written into the agent
		// configuration for the session to connect to.
		final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Configure.getInstance().valvadex_server_port = server.getLocalPort();
		Configure.TCP_SESSION_ALLOWED = true;
		Thread t = new Thread() {
			public void run() {
				try {
					DataInputStream in = new DataInputStream(server.accept().getInputStream());
					while (true) {
						// Each frame is a byte, an int, then a length and that many bytes of pack;
						// the first two values are read and dropped.
						in.readByte();
						in.readInt();
						byte[] b = new byte[in.readInt()];
						in.readFully(b);
						received.add(DataInputX.toPack(b));
					}
				} catch (IOException e) {
				}
			}
		};
		// The loop ends only with an IOException, so the thread is a daemon and does not keep the
		// JVM alive after the tests.
		t.setDaemon(true);
		t.start();
		// Blocks until the session is connected, so the first test's packs are not sent before the
		// collector accepts.
		TcpSession.getInstance().waitForConnection();
	}

	@Before
	public void reset() {
		received.clear();
		ConfLogSink.logsink_zip_enabled = false;
		ConfLogSink.logsink_trace_enabled = false;
		ConfLogSink._has_logsink_tags_ = false;
		ConfLogSink.logsink_line_size = 512;
	}

	private static LineLog line(String content) {
		LineLog l = new LineLog();
		l.category = "AppLog";
		l.content = content;
		return l;
	}

	/** The next log pack; packs that other tests left queued are skipped. */
	private static AbstractPack next() throws InterruptedException {
		while (true) {
			// Waits up to 10 seconds for each pack, so a missing pack fails the test instead of
			// hanging it.
			AbstractPack p = received.poll(10, TimeUnit.SECONDS);
			assertTrue("no pack arrived", p != null);
			// Only log packs are returned; any other pack the session sends is dropped.
			if (p instanceof LogSinkPack || p instanceof ZipPack)
				return p;
		}
	}

	@Test
	public void lineBecomesPackWithTagsTraceAndSizeLimit() throws Exception {
		ConfLogSink.logsink_tags = Arrays.asList(new String[] { "env", "dev" }, new String[] { "level", "global" });
		ConfLogSink._has_logsink_tags_ = true;
		// A line size of 5 cuts "abcdefgh" to "abcde".
		ConfLogSink.logsink_line_size = 5;
		ConfLogSink.logsink_trace_enabled = true;
		ConfLogSink.logsink_trace_httphost_enabled = true;
		TraceContext ctx = new TraceContext();
		ctx.txid = 42;
		ctx.http_host = "h:80";
		TraceContextManager.attach(ctx);
		try {
			LineLog l = line("abcdefgh");
			// The line's own "level" tag wins over the configured "global", while the configured
			// "env" tag is added, giving {level=INFO, env=dev}.
			l.tags.put("level", "INFO");
			// A zero time is replaced before sending, as the p.time > 0 check shows.
			l.time = 0;
			LogTracer.send(l);
			// logdirect does not look at the transaction
			LogTracer.logdirect(line("direct"));
		} finally {
			TraceContextManager.detach();
		}
		LogSinkPack p = (LogSinkPack) next();
		assertEquals("AppLog", p.category);
		assertEquals("abcde", p.content);
		assertEquals("{level=INFO, env=dev}", p.tags.toString());
		// txid and httphost come from the attached TraceContext because both trace options are on.
		assertEquals("{txid=42, httphost=h:80}", p.fields.toString());
		assertTrue(p.time > 0);
		// The pack from logdirect has no txid, although the context was still attached when it was
		// sent.
		assertNull(((LogSinkPack) next()).fields.get("txid"));
	}

	@Test
	public void zipBatchesByWaitTimeAndBufferSize() throws Exception {
		ConfLogSink.logsink_zip_enabled = true;
		ConfLogSink.logsink_max_wait_time = 500;
		ConfLogSink.logsink_max_buffer_size = 64 * 1024;
		// With a minimum size of 100 bytes, the three-line batch is large enough to be compressed,
		// giving status 1.
		ConfLogSink.logsink_zip_min_size = 100;
		for (int i = 0; i < 3; i++)
			LogTracer.logdirect(line("line " + i));
		// the batch waits until no line came for logsink_max_wait_time: one pack, in order, compressed
		ZipPack z = (ZipPack) next();
		assertEquals(1, z.status);
		assertEquals(Arrays.asList("line 0", "line 1", "line 2"), contents(z));

		// A 1 MiB minimum turns compression off, and a 1-byte buffer is full after one line, so
		// "a" and "b" leave as two separate packs with status 0.
		ConfLogSink.logsink_zip_min_size = 1 << 20;
		ConfLogSink.logsink_max_buffer_size = 1;
		LogTracer.logdirect(line("a"));
		LogTracer.logdirect(line("b"));
		// a full buffer goes at once; below logsink_zip_min_size it is not compressed
		z = (ZipPack) next();
		assertEquals(0, z.status);
		assertEquals(Arrays.asList("a"), contents(z));
		assertEquals(Arrays.asList("b"), contents((ZipPack) next()));
	}

	private static List<String> contents(ZipPack z) throws IOException {
		InputStream in = new ByteArrayInputStream(z.records);
		// Status 1 means the records are gzip-compressed; otherwise they are the plain pack bytes.
		if (z.status == 1)
			in = new GZIPInputStream(in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// read returns -1 at the end of the stream, which stops the loop.
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		DataInputX x = new DataInputX(out.toByteArray());
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < z.recordCount; i++)
			list.add(((LogSinkPack) x.readPack()).content);
		return list;
	}
}
