/*
 * Captures a standard stream line by line and ships each line as a log sink line. The capture
 * stream queues finished lines from any writing thread, and run takes them off the queue and
 * passes them to LogTracer.logdirect. The err flag picks which configuration switch and category
 * apply.
 */
package valvadex.logsink.std;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import valvadex.agent.conf.ConfLogSink;
import valvadex.logsink.LineLog;
import valvadex.logsink.fw.LogTracer;
import valvadex.util.RequestQueue;

/**
 * Replaces System.out with a stream that writes through to the original one and queues each
 * complete line; this thread sends the queued lines as log sink lines. Lines are captured only
 * while logsink_stdout_enabled; the sender thread's own output is never captured.
 */
public class StdOutSenderThread extends Thread {
	private static StdOutSenderThread instance;

	/**
	 * The thread starts before System.out is replaced, so lines queued right after replacement
	 * already have a consumer.
	 */
	public static synchronized StdOutSenderThread getInstance() {
		if (instance == null) {
			instance = new StdOutSenderThread(false);
			instance.setName("ValvaDex-StdOutSender");
			instance.setDaemon(true);
			instance.start();
			System.setOut(instance.capture(System.out));
		}
		return instance;
	}

	/**
	 * Longest piece sent as one line. For example, 20000 bytes with no newline are sent as 8192,
	 * 8192 and then 3616 bytes at the newline.
	 */
	private static final int MAX_LINE_BYTES = 8192;

	private final boolean err;
	/**
	 * Lines wait here between the writing threads and run; the capacity comes from
	 * logsink_queue_size read once at construction.
	 */
	private RequestQueue<LineLog> queue = new RequestQueue<LineLog>(ConfLogSink.logsink_queue_size);

	protected StdOutSenderThread(boolean err) {
		this.err = err;
	}

	/**
	 * Read on every write, so switching the setting takes effect without a restart.
	 */
	private boolean enabled() {
		return err ? ConfLogSink.logsink_stderr_enabled : ConfLogSink.logsink_stdout_enabled;
	}

	protected PrintStream capture(final PrintStream orig) {
		// Autoflush is on, so println output reaches the wrapped stream and the collector at once.
		return new PrintStream(new OutputStream() {
			private ByteArrayOutputStream line = new ByteArrayOutputStream();

			// The byte goes to the original stream first, so console output is unchanged whatever
			// the collector does.
			public void write(int b) {
				orig.write(b);
				collect(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) {
				orig.write(b, off, len);
				collect(b, off, len);
			}

			// Flush only passes through; a line without a trailing newline stays buffered until
			// more bytes arrive.
			public void flush() {
				orig.flush();
			}

			// Synchronized because both write overloads and every writing thread share the one
			// line buffer.
			private synchronized void collect(byte[] b, int off, int len) {
				// Resetting here drops any half-built line, so text written while disabled is
				// never joined to later text. Skipping the sender thread keeps anything it prints
				// while sending from being queued again.
				if (enabled() == false || Thread.currentThread() == StdOutSenderThread.this) {
					line.reset();
					return;
				}
				for (int i = off; i < off + len; i++) {
					if (b[i] == '\n') {
						endLine();
					} else {
						line.write(b[i]);
						// Once the buffer reaches MAX_LINE_BYTES the piece is sent and the next
						// bytes start a new line.
						if (line.size() >= MAX_LINE_BYTES)
							endLine();
					}
				}
			}

			private void endLine() {
				// The buffer is cleared before any early return, so an empty line never leaves
				// bytes behind.
				String s = line.toString();
				line.reset();
				// Drops the carriage return of a CRLF ending, so "abc\r\n" is sent as "abc".
				if (s.endsWith("\r"))
					s = s.substring(0, s.length() - 1);
				// Blank lines, including a bare "\r\n", are not sent.
				if (s.length() == 0)
					return;
				LineLog log = new LineLog();
				log.content = s;
				queue.put(log);
			}
		}, true);
	}

	/**
	 * Blocks on the queue; the category is set at send time so a changed setting applies to lines
	 * already queued. Every Throwable is swallowed so one bad line cannot end the loop.
	 */
	public void run() {
		while (true) {
			LineLog log = queue.get();
			try {
				log.category = err ? ConfLogSink.logsink_category_stderr : ConfLogSink.logsink_category_stdout;
				LogTracer.logdirect(log);
			} catch (Throwable t) {
			}
		}
	}
}
