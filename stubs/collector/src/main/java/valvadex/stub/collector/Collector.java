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
 * Usage: java valvadex.stub.collector.Collector [--request "cmd [key=value ...]"]... [port [accesskey [cypher_level]]]
 *   --request     sent to each agent as it connects, as a ParamPack (id = its place among the
 *                 requests, data = cmd and the key=value pairs); the agent's answer is printed
 *                 like any pack. cmd: conf_text, conf_save, conf_keys, log_files, log_read,
 *                 dump_files, dump_read (see the agent's valvadex.agent.net.ServerRequest)
 *   port          default 6600
 *   accesskey     the agents' access key; without it every payload is read as plain
 *   cypher_level  the agents' cypher_level, default 128
 * With -Dparamkey=FILE (the agent's valvadex.home/paramkey.txt), the SQL parameters of profiles
 * are shown decoded.
 */
package valvadex.stub.collector;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import valvadex.agent.Configure;
import valvadex.agent.Cypher;
import valvadex.agent.ParamSecurity;
import valvadex.agent.net.ServerRequest;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.License;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.TextPack;
import valvadex.lang.pack.ZipPack;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.SecureMsgStep;
import valvadex.lang.step.Step;
import valvadex.lang.value.TextValue;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.IPUtil;

public class Collector {

	private static final int MAX_FRAME = 64 * 1024 * 1024;

	private final Cypher cypher;
	private final PrintStream out;
	/** Service names learnt from TextPacks (text type 1), to name the service of a profile. */
	private final Map<Integer, String> services = new ConcurrentHashMap<Integer, String>();
	/** Requests sent to each agent as it connects. */
	private final List<ParamPack> requests = new CopyOnWriteArrayList<ParamPack>();

	public Collector(Cypher cypher, PrintStream out) {
		this.cypher = cypher;
		this.out = out;
	}

	public static void main(String[] argv) throws Exception {
		List<String> requests = new ArrayList<String>();
		List<String> rest = new ArrayList<String>();
		for (int i = 0; i < argv.length; i++) {
			if ("--request".equals(argv[i]) && i + 1 < argv.length) {
				requests.add(argv[++i]);
			} else {
				rest.add(argv[i]);
			}
		}
		String[] args = rest.toArray(new String[0]);
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 6600;
		Cypher cypher = null;
		if (args.length > 1) {
			Configure.getInstance().cypher_level = args.length > 2 ? Integer.parseInt(args[2]) : 128;
			cypher = new Cypher(License.getKey(args[1]).security_key, 0);
		}
		Collector collector = new Collector(cypher, System.out);
		for (String r : requests) {
			collector.addRequest(r);
		}
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		collector.print("listening on 127.0.0.1:" + port + (cypher == null ? " (plain)" : " (with access key)"));
		collector.listen(server);
	}

	/**
	 * Adds a request "cmd [key=value ...]" for the agents that connect from now on.
	 */
	public void addRequest(String request) {
		String[] words = request.trim().split("\\s+");
		ParamPack p = new ParamPack();
		p.id = requests.size() + 1;
		p.time = System.currentTimeMillis();
		p.put("cmd", new TextValue(words[0]));
		for (int i = 1; i < words.length; i++) {
			int x = words[i].indexOf('=');
			if (x > 0)
				p.put(words[i].substring(0, x), new TextValue(words[i].substring(x + 1)));
		}
		requests.add(p);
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
			DataOutputStream toAgent = new DataOutputStream(socket.getOutputStream());
			for (ParamPack r : requests) {
				send(toAgent, r);
				print("request sent " + who + " id=" + r.id + " " + r.data);
			}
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
					show(DataInputX.toPack(ServerRequest.unprotect(cypher, level, plainLen, payload)), "");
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

	/**
	 * Writes a pack in the agent's frame, encrypted when the access key is known.
	 */
	private void send(DataOutputStream out, AbstractPack p) throws IOException {
		byte[] plain = DataOutputX.toBytes(p);
		byte[] payload = cypher == null ? plain : cypher.encrypt(plain);
		out.writeByte(cypher == null ? 0 : 2);
		out.writeInt(plain.length);
		out.writeInt(payload.length);
		out.write(payload);
		out.flush();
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
					.append(" cpu_cores=").append(c.cpu_cores).append(" proc_fd=").append(c.proc_fd)
					.append(" db_num_active=").append(c.db_num_active).append(" db_num_idle=").append(c.db_num_idle);
		} else if (p instanceof ProfilePack) {
			ProfilePack pp = (ProfilePack) p;
			if (pp.transaction != null) {
				int service = pp.transaction.service;
				sb.append(" service=").append(service).append("(").append(services.get(service)).append(")")
						.append(" txid=").append(pp.transaction.txid).append(" elapsed=").append(pp.transaction.elapsed)
						.append(" status=").append(pp.transaction.status)
						.append(" error=").append(pp.transaction.error)
						.append(" cipher=").append(pp.transaction.cipher)
						.append(" ipaddr=").append(IPUtil.toString(pp.transaction.ipaddr));
				if (pp.transaction.mtid != 0)
					sb.append(" mtid=").append(pp.transaction.mtid).append(" mcaller=").append(pp.transaction.mcaller)
							.append(" mcallerStepId=").append(pp.transaction.mcallerStepId)
							.append(" mcaller_oid=").append(pp.transaction.mcaller_oid);
			}
			Step[] steps = Step.toSteps(pp.profile);
			sb.append(" steps=").append(steps == null ? 0 : steps.length);
			for (int i = 0; steps != null && i < steps.length; i++) {
				sb.append(" [").append(steps[i].getClass().getSimpleName()).append(fields(steps[i], Object.class));
				if (steps[i] instanceof SecureMsgStep)
					sb.append(param((SecureMsgStep) steps[i]));
				sb.append("]");
			}
		} else if (p instanceof ZipPack) {
			ZipPack z = (ZipPack) p;
			sb.append(" status=").append(z.status).append(" count=").append(z.recordCount);
			print(sb.toString());
			DataInputX in = new DataInputX(unzip(z.status, z.records));
			for (int i = 0; i < z.recordCount; i++) {
				show(in.readPack(), indent + "  ");
			}
			return;
		} else {
			sb.append(fields(p, AbstractPack.class));
		}
		print(sb.toString());
	}

	/**
	 * The parameters decoded with the key of -Dparamkey, read as the agent reads it; empty without
	 * that key.
	 */
	private static String param(SecureMsgStep m) throws IOException {
		String file = System.getProperty("paramkey");
		if (file == null || m.value == null)
			return "";
		byte[] key = FileUtil.readAll(new File(file));
		if (key == null)
			return " param=<no key file>";
		BYTE crc = new BYTE();
		byte[] b = ParamSecurity.decrypt(m.value.clone(), crc, new String(key).trim().getBytes("UTF-8"));
		return crc.value == m.crc ? " param=" + new String(b, "UTF-8") : " param=<other key>";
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
		if (v != null && v.getClass().isArray()) {
			StringBuilder sb = new StringBuilder("[");
			for (int i = 0; i < Array.getLength(v); i++) {
				sb.append(i > 0 ? "," : "").append(text(Array.get(v, i)));
			}
			return sb.append("]").toString();
		}
		if (v instanceof Collection)
			return text(((Collection<?>) v).toArray());
		// records of the stat packs
		if (v != null && v.getClass().getName().startsWith("valvadex.lang.pack."))
			return "{" + fields(v, Object.class).trim() + "}";
		return String.valueOf(v);
	}

	private void print(String line) {
		out.println(line);
	}
}
