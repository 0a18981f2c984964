/*
 * Stand-in for the vendor's collector server, which cannot be had. It accepts agents on
 * 127.0.0.1, reads the frames the agent's TcpRequestMgr writes, undoes their protection level,
 * decodes each pack with the agent's own classes (DataInputX, valvadex.lang.pack) and prints one
 * line per pack to stdout, plus a line when an agent connects or disconnects. Nothing is canned:
 * every line shows what was decoded.
 *
 * Frame, big-endian: byte level, int plain length, int payload length, payload.
 * Level 1 = hidden (XOR), 2 = encrypted (AES, zero-padded), anything else = plain.
 *
 * Usage: java valvadex.stub.collector.Collector [port [accesskey [cypher_level]]]
 *   port          default 6600
 *   accesskey     the agents' access key; without it every payload is read as plain
 *   cypher_level  the agents' cypher_level, default 128
 */
package valvadex.stub.collector;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import valvadex.agent.Configure;
import valvadex.agent.Cypher;
import valvadex.io.DataInputX;
import valvadex.lang.License;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.TextPack;
import valvadex.lang.pack.ZipPack;
import valvadex.lang.step.Step;
import valvadex.util.DateUtil;

public class Collector {

	private static final int MAX_FRAME = 64 * 1024 * 1024;

	private final Cypher cypher;
	private final PrintStream out;
	/** Service names learnt from TextPacks (text type 1), to name the service of a profile. */
	private final Map<Integer, String> services = new ConcurrentHashMap<Integer, String>();

	public Collector(Cypher cypher, PrintStream out) {
		this.cypher = cypher;
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 6600;
		Cypher cypher = null;
		if (args.length > 1) {
			Configure.getInstance().cypher_level = args.length > 2 ? Integer.parseInt(args[2]) : 128;
			cypher = new Cypher(License.getKey(args[1]).security_key, 0);
		}
		Collector collector = new Collector(cypher, System.out);
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		collector.print("listening on 127.0.0.1:" + port + (cypher == null ? " (plain)" : " (with access key)"));
		collector.listen(server);
	}

	/**
	 * Accepts agents until the server socket is closed, each on a daemon thread of its own.
	 */
	public void listen(ServerSocket server) throws IOException {
		while (true) {
			final Socket socket = server.accept();
			Thread t = new Thread("agent-" + socket.getPort()) {
				public void run() {
					serve(socket);
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}

	void serve(Socket socket) {
		String who = socket.getRemoteSocketAddress().toString();
		print("agent connected " + who);
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			while (true) {
				int level;
				try {
					level = in.readByte();
				} catch (EOFException e) {
					break;
				}
				int plainLen = in.readInt();
				int len = in.readInt();
				if (len < 0 || len > MAX_FRAME || plainLen < 0 || plainLen > len) {
					throw new IOException("bad frame: level=" + level + " plain=" + plainLen + " length=" + len);
				}
				byte[] payload = new byte[len];
				in.readFully(payload);
				try {
					show(DataInputX.toPack(unprotect(level, plainLen, payload)), "");
				} catch (Throwable t) {
					print("undecodable pack level=" + level + " length=" + plainLen + ": " + t);
				}
			}
		} catch (Throwable t) {
			print("error " + who + ": " + t);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
			print("agent disconnected " + who);
		}
	}

	private byte[] unprotect(int level, int plainLen, byte[] payload) {
		if (cypher == null)
			return payload;
		switch (level) {
		case 1:
			return cypher.hide(payload);
		case 2:
			return Arrays.copyOf(cypher.decrypt(payload, 0, payload.length), plainLen);
		default:
			return payload;
		}
	}

	void show(AbstractPack p, String indent) throws IOException {
		StringBuilder sb = new StringBuilder(indent);
		sb.append(p.getClass().getSimpleName()).append(" pcode=").append(p.pcode).append(" oid=").append(p.oid)
				.append(" time=").append(DateUtil.timestamp(p.time));
		if (p instanceof TextPack) {
			for (TextPack.TextRec r : ((TextPack) p).records) {
				if (r.type == 1)
					services.put(r.hash, r.text);
				sb.append(" [type=").append(r.type).append(" hash=").append(r.hash).append(" text=").append(r.text);
				if (r.param != null)
					sb.append(" sqlparam cipher=").append(r.param.cipher);
				sb.append("]");
			}
		} else if (p instanceof CounterPack1) {
			CounterPack1 c = (CounterPack1) p;
			sb.append(" tps=").append(c.tps).append(" resp_time=").append(c.resp_time).append(" cpu=").append(c.cpu)
					.append(" heap_use=").append(c.heap_use).append(" heap_tot=").append(c.heap_tot)
					.append(" gc_count=").append(c.gc_count).append(" gc_time_sum=").append(c.gc_time_sum)
					.append(" service_count=").append(c.service_count).append(" service_error=").append(c.service_error)
					.append(" active_tx_slice=").append(Arrays.toString(c.active_tx_slice))
					.append(" cpu_cores=").append(c.cpu_cores).append(" proc_fd=").append(c.proc_fd);
		} else if (p instanceof ProfilePack) {
			ProfilePack pp = (ProfilePack) p;
			if (pp.transaction != null) {
				int service = pp.transaction.service;
				sb.append(" service=").append(service).append("(").append(services.get(service)).append(")")
						.append(" txid=").append(pp.transaction.txid).append(" elapsed=").append(pp.transaction.elapsed)
						.append(" cipher=").append(pp.transaction.cipher);
			}
			Step[] steps = Step.toSteps(pp.profile);
			sb.append(" steps=").append(steps == null ? 0 : steps.length);
			for (int i = 0; steps != null && i < steps.length; i++) {
				sb.append(" [").append(steps[i].getClass().getSimpleName()).append(fields(steps[i], Object.class))
						.append("]");
			}
		} else if (p instanceof ZipPack) {
			ZipPack z = (ZipPack) p;
			sb.append(" status=").append(z.status).append(" count=").append(z.recountCount);
			print(sb.toString());
			DataInputX in = new DataInputX(unzip(z.status, z.records));
			for (int i = 0; i < z.recountCount; i++) {
				show(in.readPack(), indent + "  ");
			}
			return;
		} else {
			sb.append(fields(p, AbstractPack.class));
		}
		print(sb.toString());
	}

	private static byte[] unzip(byte status, byte[] records) throws IOException {
		if (status == 0)
			return records;
		if (status != 1)
			throw new IOException("unknown zip status " + status);
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(records));
		ByteArrayOutputStream out = new ByteArrayOutputStream(records.length * 4);
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) >= 0) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * The public instance fields of o's class and its superclasses below stop.
	 */
	private static String fields(Object o, Class<?> stop) {
		StringBuilder sb = new StringBuilder();
		for (Class<?> c = o.getClass(); c != null && c != stop; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) || Modifier.isPublic(m) == false)
					continue;
				try {
					sb.append(" ").append(f.getName()).append("=").append(text(f.get(o)));
				} catch (IllegalAccessException e) {
				}
			}
		}
		return sb.toString();
	}

	private static String text(Object v) {
		if (v instanceof byte[])
			return "<" + ((byte[]) v).length + " bytes>";
		if (v instanceof List) {
			// records of the agent's own classes, e.g. StatErrorPack.ErrorRec, with their fields
			StringBuilder sb = new StringBuilder("[");
			for (Object o : (List<?>) v) {
				boolean own = o != null && o.getClass().getName().startsWith("valvadex.");
				sb.append(own ? "{" + fields(o, Object.class).trim() + "}" : String.valueOf(o));
			}
			return sb.append("]").toString();
		}
		if (v != null && v.getClass().isArray()) {
			StringBuilder sb = new StringBuilder("[");
			for (int i = 0; i < Array.getLength(v); i++) {
				sb.append(i > 0 ? "," : "").append(text(Array.get(v, i)));
			}
			return sb.append("]").toString();
		}
		return String.valueOf(v);
	}

	private void print(String line) {
		out.println(line);
	}
}
