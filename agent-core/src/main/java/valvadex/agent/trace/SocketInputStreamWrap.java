/*
 * Wraps an input stream and handles a SocketTimeoutException from read or skip in the same way
 * each time. timeout records the failure, then the same exception is rethrown to the caller. Every
 * other call, including available, close, mark and reset, goes straight to the socket's stream.
 * Two records are made: a remote socket error sent to LogSinkRemoteTrace on every timeout, and,
 * only when the thread has a transaction, a message step in its profile. The message hash is
 * computed and its text registered the first time a step is needed.
 */
package valvadex.agent.trace;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import valvadex.agent.data.DataTextAgent;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;

/**
 * Passes every call to the socket's stream; a read that times out is recorded on the current
 * transaction before the exception is rethrown.
 */
public class SocketInputStreamWrap extends InputStream {
	/**
	 * 0 means the message text has not been registered yet; after that it holds the hash of the
	 * message name.
	 */
	private static int SOCKET_TIMEOUT;

	private final InputStream in;
	private final Socket sock;

	public SocketInputStreamWrap(InputStream in, Socket sock) {
		this.in = in;
		this.sock = sock;
	}

	@Override
	public int read() throws IOException {
		try {
			return in.read();
		} catch (SocketTimeoutException e) {
			timeout(e);
			throw e;
		}
	}

	@Override
	public int read(byte[] b) throws IOException {
		try {
			return in.read(b);
		} catch (SocketTimeoutException e) {
			timeout(e);
			throw e;
		}
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		try {
			return in.read(b, off, len);
		} catch (SocketTimeoutException e) {
			timeout(e);
			throw e;
		}
	}

	@Override
	public long skip(long n) throws IOException {
		try {
			return in.skip(n);
		} catch (SocketTimeoutException e) {
			timeout(e);
			throw e;
		}
	}

	@Override
	public int available() throws IOException {
		return in.available();
	}

	@Override
	public void close() throws IOException {
		in.close();
	}

	@Override
	public synchronized void mark(int readlimit) {
		in.mark(readlimit);
	}

	@Override
	public synchronized void reset() throws IOException {
		in.reset();
	}

	@Override
	public boolean markSupported() {
		return in.markSupported();
	}

	private void timeout(SocketTimeoutException e) {
		// Everything here is caught, so recording a timeout never replaces the
		// SocketTimeoutException that the read rethrows.
		try {
			InetAddress addr = sock == null ? null : sock.getInetAddress();
			int port = sock == null ? 0 : sock.getPort();
			String target = (addr == null ? "?" : addr.getHostAddress()) + ":" + port;
			LogSinkRemoteTrace.socketError("timeout", addr == null ? null : addr.getAddress(), port, "read timeout " + target);

			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx == null)
				return;
			// The text is registered under the hash so the step's hash can later be resolved to a
			// name.
			if (SOCKET_TIMEOUT == 0) {
				SOCKET_TIMEOUT = HashUtil.hash("SOCKET_READ_TIMEOUT");
				DataTextAgent.MESSAGE.add(SOCKET_TIMEOUT, "SOCKET_READ_TIMEOUT");
			}
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = SOCKET_TIMEOUT;
			// getSoTimeout can throw; the catch then drops the step, but the remote error above
			// has already been sent.
			step.desc = target + " so_timeout=" + (sock == null ? 0 : sock.getSoTimeout()) + "ms " + e.getMessage();
			ctx.profile.add(step);
		} catch (Throwable t) {
		}
	}
}
