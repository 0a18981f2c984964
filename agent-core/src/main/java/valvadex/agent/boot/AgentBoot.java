package valvadex.agent.boot;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import valvadex.Version;
import valvadex.agent.AgentTransformer;
import valvadex.agent.Configure;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.SecurityMaster;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.agent.asm.weaving.WeaveMain;
import valvadex.agent.counter.CounterExecutingManager;
import valvadex.agent.counter.meter.ActiveStackSampler;
import valvadex.agent.counter.meter.ThreadDump;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.agent.fastperf.FastPerfMain;
import valvadex.agent.logo.Logo;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.agent.stat.TimingSender;
import valvadex.agent.tools.KubeUtil;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.TextValue;
import valvadex.org.json.JSONObject;
import valvadex.perfx.PerfXExecutor;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.JarUtil;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;

/**
 * Start-up of the agent, called once from JavaAgent.premain (options null) or agentmain. Never
 * throws into the application.
 */
public class AgentBoot {

	/**
	 * Classes are transformed before they load, so fields may be added to them.
	 */
	public static boolean pre_main = false;
	public static boolean agent_main = false;
	public static boolean can_redefine = false;

	/**
	 * Set under the class lock before any work is done. A second call returns at once, even if the
	 * first is still running or has failed.
	 */
	private static boolean booted = false;

	public static void boot(String options) {
		synchronized (AgentBoot.class) {
			if (booted)
				return;
			booted = true;
		}
		try {
			// Set by launchers that carry this jar on their class path but must not run the agent.
			if ("true".equalsIgnoreCase(System.getProperty("valvadex.disabled")))
				return;
			// Runs before setHome, so a valvadex.home passed in the agentmain options wins over
			// the jar location.
			setOptions(options);
			// valvadex.home must be set before Configure, ConfLog or Logger are touched.
			setHome();

			// The Configure thread waits 5 s before its first load, so load here.
			Configure conf = Configure.getInstance();
			conf.reload();
			conf.waitForInit();

			Logger.start();
			Logo.print();
			// The PID goes into the high 32 bits, so two processes started in the same millisecond
			// get different seeds.
			KeyGen.setSeed(DateUtil.currentTime() ^ ((long) SysJMX.getProcessPID() << 32));
			KubeUtil.loadContainerId();
			// The key that hides SQL parameters: paramkey.txt in valvadex.home, made when missing.
			ParamSecurity.reload();

			// Weaving is loaded before the transformer sees a class.
			WeaveMain.load();
			// The true flag registers the transformer as able to retransform. Classes already
			// loaded pass through it only if bootScan retransforms them.
			JavaAgent.instrumentation.addTransformer(AgentTransformer.getInstance(), true);
			if (can_redefine && conf._enable_boot_scan) {
				bootScan(conf);
			}

			InetAddress local = localAddress();
			// The address and the MAC hash are worked out before the TCP session is created below.
			SecurityMaster.getInstance().decideAgentOnameOid(local.getHostAddress(), macHash(local));

			Configure.TCP_SESSION_ALLOWED = true;
			TcpRequestMgr.getInstance();
			TcpSession.getInstance();

			AgentInfo.info = bootInfo(conf);
			if (conf.counter_enabled) {
				CounterExecutingManager.getInstance();
			}
			TimingSender.startInstance();
			FastPerfMain.getInstance();
			PerfXExecutor.start();
			if (conf.thread_dump_enabled) {
				ThreadDump.getInstance();
			}
			ActiveStackSampler.getInstance();

			Logger.println("BOOT", "ValvaDex agent started" + (agent_main ? " (attach)" : ""));
		} catch (Throwable t) {
			System.err.println("ValvaDex agent boot failed: " + t);
			try {
				Logger.println("ValvaDex agent boot failed", t);
			} catch (Throwable ignore) {
			}
		}
	}

	/**
	 * agentmain receives a JSON object, e.g. {"valvadex.attach":true}; each entry becomes a system
	 * property.
	 */
	private static void setOptions(String options) {
		// Plain-text options, including the null from premain, are ignored. Text that starts with
		// '{' but is not valid JSON throws, and boot stops in its catch.
		if (options == null || options.trim().startsWith("{") == false)
			return;
		JSONObject opt = new JSONObject(options.trim());
		Iterator itr = opt.keys();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			Object value = opt.opt(key);
			if (value != null) {
				// Values are stored by toString, so JSON true becomes the property "true".
				System.setProperty(key, value.toString());
			}
		}
	}

	/**
	 * Classes loaded before the transformer was added are retransformed when a hook reserves
	 * them, in batches of boot_redefine_size; a batch that fails is retried one class at a time.
	 */
	private static void bootScan(final Configure conf) {
		// Runs on a daemon thread, so the scan neither delays boot nor keeps the JVM alive.
		Thread t = new Thread("ValvaDex-BootScan") {
			public void run() {
				ReservedSet set = new ReservedSet();
				List<IASM> asms = AgentTransformer.getInstance().asms;
				for (int i = 0; i < asms.size(); i++) {
					asms.get(i).reserved(set);
				}
				Instrumentation inst = JavaAgent.instrumentation;
				List<Class> batch = new ArrayList<Class>();
				Class[] loaded = inst.getAllLoadedClasses();
				for (int i = 0; i < loaded.length; i++) {
					if (inst.isModifiableClass(loaded[i]) && set.include(loaded[i])) {
						batch.add(loaded[i]);
					}
					// A batch is flushed when it is full, and also after the last loaded class if
					// it is not empty. Example: 250 matching classes with boot_redefine_size 100
					// go out as 100, 100 and 50.
					if (batch.size() >= conf.boot_redefine_size || (i == loaded.length - 1 && batch.size() > 0)) {
						retransform(inst, batch);
						batch.clear();
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private static void retransform(Instrumentation inst, List<Class> batch) {
		try {
			inst.retransformClasses(batch.toArray(new Class[batch.size()]));
			Logger.println("BOOT", "retransformed " + batch.size() + " classes");
		} catch (Throwable t) {
			// A single failing class is logged and skipped. A failed batch is retried class by
			// class, so one bad class does not stop the others.
			if (batch.size() == 1) {
				Logger.println("BOOT", "retransform " + batch.get(0).getName() + " " + t);
				return;
			}
			for (int i = 0; i < batch.size(); i++) {
				retransform(inst, batch.subList(i, i + 1));
			}
		}
	}

	/**
	 * The boot info sent by AgentInfo: Java, OS and JVM data, plus the system properties and the
	 * environment when agent_env_jvm_enabled / agent_env_system_enabled, without the keys of
	 * agent_env_ignore_keys (lower case).
	 */
	private static ParamPack bootInfo(Configure conf) {
		ParamPack p = new ParamPack();
		p.id = 2;
		p.put("java.version", new TextValue(System.getProperty("java.version")));
		p.put("java.vendor", new TextValue(System.getProperty("java.vendor")));
		p.put("os.name", new TextValue(System.getProperty("os.name")));
		p.put("os.arch", new TextValue(System.getProperty("os.arch")));
		p.put("pid", new TextValue(String.valueOf(SysJMX.getProcessPID())));
		p.put("agent.version", new TextValue(Version.getFullVersion()));
		if (conf.agent_env_jvm_enabled) {
			MapValue m = new MapValue();
			// String.valueOf also covers non-String keys or values put into the Properties.
			for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
				putEnv(conf, m, String.valueOf(e.getKey()), String.valueOf(e.getValue()));
			}
			p.put("jvm", m);
		}
		if (conf.agent_env_system_enabled) {
			MapValue m = new MapValue();
			for (Map.Entry<String, String> e : System.getenv().entrySet()) {
				putEnv(conf, m, e.getKey(), e.getValue());
			}
			p.put("env", m);
		}
		return p;
	}

	private static void putEnv(Configure conf, MapValue m, String key, String value) {
		// Only the lookup key is lowercased, so ignore keys must be written in lower case. The key
		// stored in the map keeps its case.
		if (conf.agent_env_ignore_keys.hasKey(key.toLowerCase()) == false) {
			m.put(key, value);
		}
	}

	private static void setHome() {
		if (System.getProperty("valvadex.home") != null)
			return;
		// If the jar location cannot be found, valvadex.home stays unset.
		String home = JarUtil.getJarLocation(JavaAgent.class);
		if (home != null) {
			System.setProperty("valvadex.home", home);
		}
	}

	/**
	 * The host's IPv4 address: the local host name's address unless it is a loopback, else the
	 * first IPv4 address of an interface that is up, else 127.0.0.1.
	 */
	private static InetAddress localAddress() throws Exception {
		try {
			InetAddress a = InetAddress.getLocalHost();
			// A loopback or IPv6 answer, or a failed lookup, falls through to the interface scan.
			if (a instanceof Inet4Address && a.isLoopbackAddress() == false)
				return a;
		} catch (Throwable t) {
		}
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en != null && en.hasMoreElements()) {
				NetworkInterface ni = en.nextElement();
				// Interfaces are taken in enumeration order, and the first IPv4 address on an up,
				// non-loopback interface is used.
				if (ni.isUp() == false || ni.isLoopback())
					continue;
				Enumeration<InetAddress> addrs = ni.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress a = addrs.nextElement();
					if (a instanceof Inet4Address)
						return a;
				}
			}
		} catch (Throwable t) {
		}
		// A literal address is parsed without a name lookup.
		return InetAddress.getByName("127.0.0.1");
	}

	private static int macHash(InetAddress addr) {
		try {
			// Gives 0 when no interface owns the address, when it has no hardware address (as with
			// loopback), or when the lookup throws.
			NetworkInterface ni = NetworkInterface.getByInetAddress(addr);
			byte[] mac = ni == null ? null : ni.getHardwareAddress();
			return mac == null ? 0 : HashUtil.hash(mac);
		} catch (Throwable t) {
			return 0;
		}
	}
}
