/*
 * Batches serialized ProfilePacks into ZipPacks on a daemon thread. add queues a pack and sends it
 * uncompressed when the queue refuses it. run appends each pack's bytes to a shared buffer. The
 * batch goes out when the buffer reaches profile_zip_max_buffer_size, when pack times span
 * profile_zip_max_wait_time, or when the queue stays empty that long. append and sendAndClear are
 * synchronized because flush calls sendAndClear from another thread.
 */
package valvadex.agent.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfProfile;
import valvadex.io.DataOutputX;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.ZipPack;
import valvadex.util.AnsiPrint;
import valvadex.util.CompressUtil;
import valvadex.util.RequestQueue;
import valvadex.util.ThreadUtil;

public class ZipProfileThread extends Thread {
	private static ZipProfileThread instance = null;

	public static final synchronized ZipProfileThread getInstance() {
		if (instance == null) {
			instance = new ZipProfileThread();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	/**
	 * Sized once from configuration; the observer registered in the constructor resizes it later.
	 */
	RequestQueue<ProfilePack> queue = new RequestQueue<ProfilePack>(ConfProfile.profile_zip_queue_size);

	private ZipProfileThread() {
		ConfObserver.add("ZipProfileThread", new Runnable() {
			public void run() {
				queue.setCapacity(ConfProfile.profile_zip_queue_size);
			}
		});
	}

	public void add(ProfilePack p) {
		boolean ok = queue.put(p);
		if (!ok) {
			DataPackSender.send(p);
			no_zip_sent++;
		}
	}
	/**
	 * Unlike add, never sends directly: with a positive wait it retries put, sleeping
	 * waitTimeForFull ms between tries; otherwise a refused pack is not sent.
	 */
	public void addWait(ProfilePack p,long waitTimeForFull) {
		boolean ok = queue.put(p);
		if (!ok) {
			if(waitTimeForFull>0){
				while(queue.put(p)==false){
					ThreadUtil.sleep(waitTimeForFull);
				}
			}
		}
	}

	/**
	 * Serialized packs awaiting compression, with their count and the first pack's time;
	 * first_time 0 marks an empty batch.
	 */
	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	int packCount = 0;
	long first_time;
	long last_log;

	public void run() {
		while (true) {
			// A null result means nothing arrived within the wait, so whatever is buffered is
			// sent.
			ProfilePack log = queue.get(ConfProfile.profile_zip_max_wait_time);
			try {
				if (log != null) {
					append(log);
				} else {
					sendAndClear();
				}
			} catch (Throwable e) {
			}
		}
	}

	private synchronized void append(AbstractPack p) throws IOException {
		buffer.write(DataOutputX.toBytes(p));
		packCount++;

		// The first pack of a batch is checked only for size; later ones are also checked for time
		// span. With a 5000 ms limit and first_time 1000, a pack timed 6000 triggers a send.
		if (first_time == 0) {
			first_time = p.time;
			if (buffer.size() >= ConfProfile.profile_zip_max_buffer_size) {
				sendAndClear();
			}
		} else {
			if (buffer.size() >= ConfProfile.profile_zip_max_buffer_size
					|| (p.time - first_time) >= ConfProfile.profile_zip_max_wait_time) {
				sendAndClear();
			}
		}
	}

	long zip_sent = 0;
	long no_zip_sent = 0;

	private synchronized void sendAndClear() {
		if (buffer.size() == 0)
			return;

		ZipPack p = new ZipPack();
		p.time = System.currentTimeMillis();
		p.recordCount = packCount;
		// records holds the packs' bytes back to back, and recordCount says how many there are.
		p.records = buffer.toByteArray();
		doZip(p);
		if (ConfProfile.debug_profile_zip_enabled) {
			if (ConfProfile.debug_profile_zip_interval <= 0) {
				Logger.println("PROFILE "
						+ AnsiPrint.green(" status=" + p.status + " records=" + p.recordCount + " | "
								+ buffer.size() + "=>" + p.records.length + " queue=" + queue.size()));
			} else {
				zip_sent++;
				long now = System.currentTimeMillis();
				if (now > last_log + ConfProfile.debug_profile_zip_interval) {
					last_log = now;
					log(p);
					zip_sent = 0;
				}
			}
		}
		DataPackSender.send(p);
		// The buffer, first_time and count are reset only after the send call returns.
		buffer.reset();
		first_time = 0;
		packCount = 0;
	}

	private void log(ZipPack p) {
		StringBuilder sb = new StringBuilder();
		sb.append("PROFILE ").append("\u001b[32m");
		sb.append("zip_sent=").append(zip_sent);
		sb.append(" records=").append(p.recordCount);
		sb.append(" | ").append(buffer.size()).append("=>").append(p.records.length);
		sb.append(" queue=").append(queue.size());
		if (no_zip_sent > 0) {
			sb.append(" no_zip_sent=").append(no_zip_sent);
		}
		sb.append("\u001b[0m");
		Logger.println(sb.toString());
	}

	// only packs that are not yet compressed and big enough get zipped
	private void doZip(ZipPack p) {
		if (p.status != 0)
			return;
		if (p.records.length < ConfProfile.profile_zip_min_size)
			return;
		// Status 1 marks the records as compressed, so a second doZip call leaves them unchanged.
		p.status = 1;
		p.records = CompressUtil.doZip(p.records);
	}

	/**
	 * Polls every 10 ms until the queue is empty, then sends whatever is buffered.
	 */
	public void flush() {
		while (queue.size() > 0) {
			ThreadUtil.sleep(10);
		}
		sendAndClear();
	}

}
