package valvadex.agent.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.util.ThreadUtil;

/**
 * The agent's connection to the collector. Its own daemon thread connects (only while
 * Configure.TCP_SESSION_ALLOWED) and reconnects after a pause when the connection fails or is
 * closed, so no application thread ever waits on the network. TcpRequestMgr writes the frames;
 * while connected, this thread reads the collector's requests (frames of the same layout) and
 * hands them to ServerRequest.
 */
public class TcpSession extends Thread {

	private static TcpSession instance;

	/**
	 * Epoch ms of the latest successful connect; 0 until the first one.
	 */
	public static volatile long last_connected_time = 0;

	/**
	 * The thread starts on the first getInstance call. That call returns before any connection
	 * exists.
	 */
	public static synchronized TcpSession getInstance() {
		if (instance == null) {
			instance = new TcpSession();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	private static final long RETRY_PAUSE = 5000;

	private final Configure conf = Configure.getInstance();
	private final Object lock = new Object();
	private volatile Socket socket;
	private DataOutputStream out;
	private DataInputStream in;
	private String server;

	public void run() {
		while (true) {
			try {
				// TCP_SESSION_ALLOWED gates only new connects. An open session keeps serving
				// requests after it is cleared.
				if (Configure.TCP_SESSION_ALLOWED && isOpen() == false) {
					if (open() == false) {
						ThreadUtil.sleep(RETRY_PAUSE);
					}
				} else if (isOpen()) {
					readRequest();
				} else {
					// Neither allowed nor open: waits up to one second, then looks at the flag
					// again.
					synchronized (lock) {
						lock.wait(1000);
					}
				}
			} catch (Throwable t) {
				// Any unexpected Throwable pauses RETRY_PAUSE ms before the next turn.
				ThreadUtil.sleep(RETRY_PAUSE);
			}
		}
	}

	private boolean open() {
		String host = conf.getValvadexServerHost();
		int port = conf.valvadex_server_port;
		Socket s = new Socket();
		try {
			s.setTcpNoDelay(true);
			s.setKeepAlive(true);
			// The read timeout makes readRequest return each tcp_so_timeout ms when no request
			// comes.
			s.setSoTimeout(conf.tcp_so_timeout);
			s.connect(new InetSocketAddress(host, port), conf.tcp_connection_timeout);
			// The streams are published under the lock, and notifyAll wakes the Senders blocked in
			// waitForConnection.
			synchronized (lock) {
				socket = s;
				out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream(), 64 * 1024));
				in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				server = host + ":" + port;
				last_connected_time = System.currentTimeMillis();
				lock.notifyAll();
			}
			Logger.println("TCP", "connected to " + server + " from " + s.getLocalAddress().getHostAddress() + ":"
					+ s.getLocalPort());
			return true;
		} catch (Throwable t) {
			// The unconnected socket is closed so a failed attempt leaves nothing open.
			close(s);
			Logger.println("TCP", 60, "connect " + host + ":" + port + " failed: " + t);
			return false;
		}
	}

	/**
	 * Reads one request frame, if one comes within tcp_so_timeout; a closed or broken input
	 * closes the session.
	 */
	private void readRequest() {
		// A local copy is used because closeSession can null the field at any time.
		DataInputStream i = in;
		if (i == null)
			return;
		try {
			int level;
			try {
				// Only a timeout before the first byte is quiet. A timeout inside a frame is an
				// IOException like any other and closes the session.
				level = i.read();
			} catch (SocketTimeoutException e) {
				return;
			}
			if (level < 0)
				throw new EOFException("closed by the server");
			int plainLength = i.readInt();
			int length = i.readInt();
			// plainLength may not exceed length because protection only pads. length is bounded by
			// the same net_send_max_bytes used for sending.
			if (length < 0 || length > conf.net_send_max_bytes || plainLength < 0 || plainLength > length)
				throw new IOException("bad request frame: plain=" + plainLength + " length=" + length);
			byte[] payload = new byte[length];
			i.readFully(payload);
			ServerRequest.process(level, plainLength, payload);
		} catch (IOException e) {
			closeSession(e);
		}
	}

	public boolean isOpen() {
		Socket s = socket;
		return s != null && s.isClosed() == false;
	}

	/**
	 * Blocks until the session is open.
	 */
	public void waitForConnection() {
		while (waitForConnection(1000) == false) {
		}
	}

	boolean waitForConnection(long timeout) {
		synchronized (lock) {
			// An InterruptedException is swallowed. The result is just whether the session is open
			// now.
			if (isOpen() == false) {
				try {
					lock.wait(timeout);
				} catch (InterruptedException e) {
				}
			}
			return isOpen();
		}
	}

	/**
	 * Writes one whole frame; a failure closes the session, and the session thread reconnects.
	 */
	void write(int level, int plainLength, byte[] payload, boolean flush) throws IOException {
		// The lock keeps each frame whole while both Sender threads write.
		synchronized (lock) {
			DataOutputStream o = out;
			if (o == null || isOpen() == false) {
				throw new IOException("not connected");
			}
			try {
				o.writeByte(level);
				o.writeInt(plainLength);
				o.writeInt(payload.length);
				o.write(payload);
				if (flush) {
					o.flush();
				}
			} catch (IOException e) {
				closeSession(e);
				throw e;
			}
		}
	}

	private void closeSession(Throwable cause) {
		synchronized (lock) {
			// Logs only while a socket is set, so a second close of the same failure stays quiet.
			if (socket != null) {
				Logger.println("TCP", "closed " + server + ": " + cause);
			}
			close(socket);
			socket = null;
			out = null;
			in = null;
		}
	}

	private static void close(Socket s) {
		try {
			if (s != null)
				s.close();
		} catch (Throwable t) {
		}
	}
}
