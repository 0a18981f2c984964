/*
 * Batches log-sink packs from a bounded queue on one daemon worker and sends each batch as a
 * ZipPack, compressed when it is large enough. The worker sends when the buffer reaches the size
 * limit, when pack times span the wait limit, or when the queue stays empty that long. flush can
 * also send from another thread, so the buffer methods are synchronized.
 */
package valvadex.logsink.zip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.data.DataPackSender;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.pack.ZipPack;
import valvadex.util.AnsiPrint;
import valvadex.util.RequestQueue;
import valvadex.util.ThreadUtil;

public class ZipSendProxyThread extends Thread {
	private static ZipSendProxyThread instance;

	/**
	 * Synchronized so that only one worker is created and started.
	 */
	public final static synchronized ZipSendProxyThread getInstance() {
		if (instance == null) {
			instance = new ZipSendProxyThread();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	RequestQueue<LogSinkPack> queue = new RequestQueue<LogSinkPack>(ConfLogSink.logsink_queue_size);

	public void add(LogSinkPack p) {
		queue.put(p);
	}

	public void addWait(LogSinkPack p, long waitTimeForFull) {
		// A false put means the queue is full. With a positive wait it retries until the pack is
		// accepted; otherwise the pack is dropped, as in add.
		boolean ok = queue.put(p);
		if (ok == false && waitTimeForFull > 0) {
			while (queue.put(p) == false) {
				ThreadUtil.sleep(waitTimeForFull);
			}
		}
	}

	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	int packCount = 0;
	long first_time;

	@Override
	public void run() {
		while (true) {
			// Null means no pack arrived within the wait time, so whatever is buffered is sent.
			LogSinkPack log = queue.get(ConfLogSink.logsink_max_wait_time);
			try {
				if (log != null) {
					append(log);
					continue;
				}
				sendAndClear();
			} catch (Throwable e) {

			}
		}
	}

	private synchronized void append(AbstractPack p) throws IOException {
		buffer.write(DataOutputX.toBytes(p));
		packCount++;
		if (first_time == 0) {
			first_time = p.time;
			if (buffer.size() >= ConfLogSink.logsink_max_buffer_size) {
				sendAndClear();
			}
		} else {
			if (buffer.size() >= ConfLogSink.logsink_max_buffer_size
					|| p.time - first_time >= ConfLogSink.logsink_max_wait_time) {
				sendAndClear();
			}
		}

	}

	private synchronized void sendAndClear() {
		if (buffer.size() == 0) {
			return;
		}
		ZipPack p = new ZipPack();
		p.time = System.currentTimeMillis();
		p.recordCount = packCount;
		p.records = buffer.toByteArray();
		doZip(p);

		if (ConfLogSink.debug_logsink_zip_enabled) {
			Logger.println("logsink " + AnsiPrint
					.green("zip status=" + p.status + " records=" + p.recordCount 
							+ " | "+ buffer.size() +"=>" + p.records.length));
		}

		DataPackSender.sendLogSink(p);
		buffer.reset();
		first_time = 0;
		packCount = 0;
	}

	private void doZip(ZipPack p) {
		if (p.status != 0) {
			return;
		}
		// Smaller batches keep their status and raw bytes.
		if (p.records.length < ConfLogSink.logsink_zip_min_size) {
			return;
		}
		ZipMod z = ZipModLoader.zipImpl;
		p.status = z.id();
		p.records = z.compress(p.records);
	}

	public void flush() {
		while (queue.size() > 0) {
			ThreadUtil.sleep(10);
		}
		sendAndClear();
	}
}
