/*
 * Tails configured log files and sends their new lines. Every check interval, run rebuilds the
 * file list from the configuration properties, then calls check on each WatchFile. check seeks to
 * the saved position, reads a bounded number of buffers, cuts them into lines with split and
 * endLine, and sends batches through flush. Read position, file identity and unfinished text live
 * in each WatchFile between checks; only this thread touches them.
 */
package valvadex.logsink.watch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfLogSink;
import valvadex.logsink.LineLog;
import valvadex.logsink.fw.LogTracer;
import valvadex.util.FileUtil;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

/**
 * Tails the files named by "watchlog_{category}={file path}" keys and sends their new lines as
 * log sink lines of that category. A file found at start is read from its end; a file that
 * appears later, is truncated or is replaced by rotation is read from its beginning.
 */
public class WatchLogManager extends Thread {
	private static WatchLogManager instance;

	public static synchronized WatchLogManager getInstance() {
		if (instance == null) {
			instance = new WatchLogManager();
			instance.setName("ValvaDex-WatchLog");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	private static final String PREFIX = "watchlog_";
	/**
	 * These keys share the watchlog_ prefix but are settings, so reload must not treat them as
	 * categories.
	 */
	private static final String[] SETTINGS = { "watchlog_enabled", "watchlog_check_interval", "watchlog_read_count",
			"watchlog_send_count", "watchlog_buffer_size" };

	/**
	 * Keyed by the full property key, so a file's state belongs to its category.
	 */
	private Map<String, WatchFile> files = new HashMap<String, WatchFile>();

	/**
	 * Sleeps before each pass, so the first read happens one interval after start. When disabled,
	 * positions are frozen until it is enabled again.
	 */
	public void run() {
		while (true) {
			// The interval is read again on every pass, so a changed value applies from the next
			// sleep.
			ThreadUtil.sleep(ConfLogSink.watchlog_check_interval);
			if (ConfLogSink.watchlog_enabled == false)
				continue;
			try {
				// Reloading on every pass picks up added, removed or changed watchlog_ keys
				// without a restart.
				reload(Configure.getInstance().property);
				for (WatchFile w : files.values()) {
					try {
						// A failing file is logged and skipped, so the other files are still read
						// this pass.
						w.check();
					} catch (Throwable t) {
						Logger.println("WatchLog", 60, w.path + " " + t);
					}
				}
			} catch (Throwable t) {
				Logger.println("WatchLog", 60, t);
			}
		}
	}

	/**
	 * Keeps the read position of files still configured under the same category.
	 */
	private void reload(Properties p) {
		// Building a fresh map drops files whose keys were removed from the configuration.
		Map<String, WatchFile> next = new HashMap<String, WatchFile>();
		for (Enumeration<?> en = p.propertyNames(); en.hasMoreElements();) {
			String key = (String) en.nextElement();
			if (key.startsWith(PREFIX) == false || isSetting(key))
				continue;
			String path = StringUtil.trimEmpty(p.getProperty(key));
			String category = key.substring(PREFIX.length());
			// Skips keys with an empty path and the bare prefix key, which has no category.
			if (path.length() == 0 || category.length() == 0)
				continue;
			WatchFile w = files.get(key);
			// A changed path gets a fresh WatchFile with first set, so the new file is read from
			// its end as if found at start.
			if (w == null || w.path.equals(path) == false) {
				w = new WatchFile(category, path);
			}
			next.put(key, w);
		}
		files = next;
	}

	private static boolean isSetting(String key) {
		for (String s : SETTINGS) {
			if (s.equals(key))
				return true;
		}
		return false;
	}

	static class WatchFile {
		final String category;
		final String path;
		final File file;
		/**
		 * -1 means no position yet; the first check where the file exists sets it.
		 */
		long position = -1;
		/**
		 * Identity of the file seen at the last check, used to notice rotation; null when the file
		 * system provides none.
		 */
		Object fileKey;
		/**
		 * True until the first check. It decides whether a file seen for the first time starts at
		 * its end or at its beginning.
		 */
		boolean first = true;
		/**
		 * Bytes of a line whose newline has not been read yet; they carry over to the next check.
		 */
		ByteArrayOutputStream partial = new ByteArrayOutputStream();
		byte[] buf;
		/**
		 * Finished lines waiting to be sent together, counted by lineCount.
		 */
		StringBuilder lines = new StringBuilder();
		int lineCount = 0;

		WatchFile(String category, String path) {
			this.category = category;
			this.path = path;
			this.file = new File(path);
		}

		/**
		 * Example: a 5000-byte file present at the first check gets position 5000, so only bytes
		 * appended later are sent. If the file is missing at the first check, first becomes false,
		 * and when it appears it is read from 0.
		 */
		void check() throws Exception {
			if (file.isFile() == false) {
				first = false;
				return;
			}
			// Without a file key, only a shrinking length reveals rotation; a replacement file at
			// least as long as the old position is read on from that position.
			Object key = Files.readAttributes(file.toPath(), BasicFileAttributes.class).fileKey();
			long length = file.length();
			if (position < 0) {
				position = first ? length : 0;
				first = false;
			} else if (length < position || (key != null && fileKey != null && key.equals(fileKey) == false)) {
				// truncated or rotated
				position = 0;
				// The old file's unfinished line is dropped so it is not joined to the new file's
				// first line.
				partial.reset();
			}
			fileKey = key;
			// Nothing new since the last check, so the file is not opened.
			if (length == position)
				return;

			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(file, "r");
				raf.seek(position);
				// At least 1024 bytes; the buffer is reallocated only when the configured size
				// changes.
				int size = Math.max(1024, ConfLogSink.watchlog_buffer_size);
				if (buf == null || buf.length != size)
					buf = new byte[size];
				// Bounds the work per check. With 4 reads of 8192 bytes at most 32768 bytes are
				// consumed, and since position is already advanced, the rest is read on later
				// checks.
				for (int r = 0; r < ConfLogSink.watchlog_read_count; r++) {
					int n = raf.read(buf);
					if (n <= 0)
						break;
					position += n;
					split(buf, n);
				}
			} finally {
				FileUtil.close(raf);
			}
			// Sends whatever full lines were gathered, so a batch smaller than watchlog_send_count
			// does not wait for the next check.
			flush();
		}

		/**
		 * Splits on '\n' and also cuts a line once partial reaches watchlog_buffer_size bytes.
		 */
		private void split(byte[] buf, int n) {
			for (int i = 0; i < n; i++) {
				if (buf[i] == '\n') {
					endLine();
				} else {
					partial.write(buf[i]);
					if (partial.size() >= ConfLogSink.watchlog_buffer_size)
						endLine();
				}
			}
		}

		/**
		 * Joins watchlog_send_count lines into one log sink line.
		 */
		private void endLine() {
			String s = partial.toString();
			partial.reset();
			// Strips the '\r' of a CRLF ending; empty lines are not counted.
			if (s.endsWith("\r"))
				s = s.substring(0, s.length() - 1);
			if (s.length() == 0)
				return;
			// Lines in one batch are joined with '\n'; the first gets no separator.
			if (lineCount > 0)
				lines.append('\n');
			lines.append(s);
			lineCount++;
			// With watchlog_send_count at 10, every tenth line sends a batch of 10 lines as one
			// log line.
			if (lineCount >= ConfLogSink.watchlog_send_count)
				flush();
		}

		/**
		 * Each batch is tagged with its file path and sent through logdirect; the buffer and count
		 * are cleared before sending.
		 */
		private void flush() {
			if (lineCount == 0)
				return;
			LineLog log = new LineLog();
			log.category = category;
			log.content = lines.toString();
			log.tags.put("file", path);
			lines.setLength(0);
			lineCount = 0;
			LogTracer.logdirect(log);
		}
	}
}
