package valvadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class LogSinkJobTest extends JobSupport {

	/**
	 * With logsink_enabled the example's Logback and Log4j lines, Tomcat's own log, stdout, stderr
	 * and a watched file reach the collector as log lines, the Logback one with its transaction.
	 */
	@Test
	public void applicationLogsReachCollector() throws Exception {
		startCollector();
		// nanoTime keeps the file name unique across runs sharing one temp directory.
		File watched = new File(System.getProperty("java.io.tmpdir"), "valvadex-watch-" + System.nanoTime() + ".log");
		home("logsink_enabled=true", "logsink_trace_enabled=true", "watchlog_enabled=true",
				"watchlog_MyFile=" + watched.getPath());
		int port = freePort();
		example(port);
		await("agent connected", 60000);
		await("category=AppServer tags=\\{logger=org.apache.catalina.core.StandardService, level=INFO\\}.* content=Starting service", 30000);
		await("CounterPack1 ", 30000); // stdout and stderr are captured from the first counter round on
		AgentStartTest.get("http://127.0.0.1:" + port + "/log?name=x");
		await("category=AppLog tags=\\{logger=example.LogServlet, level=INFO\\} fields=\\{txid=-?\\d+\\} content=hello x from logback", 30000);
		await("category=AppLog tags=\\{logger=example.LogServlet, level=ERROR\\} .* content=hello x from log4j", 30000);
		await("category=AppStdOut .* content=.*hello x from logback", 30000);
		await("category=AppStdErr .* content=hello x on stderr", 30000);
		// a file is read from where it ends when the watcher first sees it, so lines are added until one comes
		for (int i = 0; ; i++) {
			FileWriter w = new FileWriter(watched, true);
			w.write("watched line\n");
			w.close();
			try {
				await("category=MyFile tags=\\{file=.*\\} fields=\\{\\} content=watched line", 3000);
				break;
			} catch (AssertionError e) {
				// Eleven tries at 3 s each, about 33 s. Every try appends one more line.
				if (i == 10)
					throw e;
			}
		}
		watched.delete();
	}

	/** With reqlog_enabled each request is one line of the configured columns in valvadex.home/reqlog. */
	@Test
	public void requestLogFile() throws Exception {
		startCollector();
		home("reqlog_enabled=true", "reqlog_x_useragent=false");
		int port = freePort();
		example(port);
		await("agent connected", 60000);
		AgentStartTest.get("http://127.0.0.1:" + port + "/hello?name=x");
		AgentStartTest.get("http://127.0.0.1:" + port + "/task?name=y");
		// Listed right after the requests. Exactly one file means all lines went into one log,
		// named with eight digits.
		File[] files = new File(home, "reqlog").listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName(), files[0].getName().matches("reqlog\\.log\\.\\d{8}"));
		List<String> lines = Files.readAllLines(files[0].toPath());
		// Lines are written after the responses arrive, so this polls every 200 ms for up to 30 s.
		for (long end = System.currentTimeMillis() + 30000; lines.size() < 2 && System.currentTimeMillis() < end;) {
			Thread.sleep(200);
			lines = Files.readAllLines(files[0].toPath());
		}
		assertEquals(lines.toString(), 2, lines.size());
		// With reqlog_x_useragent=false there is no user agent column. The columns must appear in
		// exactly this order.
		assertTrue(lines.get(0), lines.get(0).matches("stime=\\d+\\|etime=\\d+\\|elapsed=\\d+\\|url=/hello\\|httphost=127.0.0.1:"
				+ port + "\\|method=GET\\|ip=127.0.0.1\\|status=200\\|wcid=-?\\d+\\|txid=-?\\d+"));
		assertTrue(lines.get(1), lines.get(1).contains("|url=/task|"));
	}
}
