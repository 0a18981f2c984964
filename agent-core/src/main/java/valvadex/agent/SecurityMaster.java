/*
 * Single shared holder for this agent's identity, meaning project code, object id and name, IP and
 * MAC hash, and for a Cypher built from the configured license. The constructor reads the license
 * and re-reads it on every configuration change. decideAgentOnameOid settles the object name and
 * id once the IP is known and publishes them to Configure, to system properties and to Logger.
 */
package valvadex.agent;

import valvadex.agent.boot.JavaTypeEnum;
import valvadex.agent.util.OidUtil;
import valvadex.io.DataInputX;
import valvadex.lang.License;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.AnsiPrint;
import valvadex.util.CastUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

public class SecurityMaster {
	public long PCODE;
	public int OID;
	public String ONAME;
	public int IP;
	public int MAC_HASH;
	public byte[] SECURE_KEY;
	public Cypher cypher;

	private static SecurityMaster instance = null;

	/**
	 * Creates the instance lazily under the class lock, so the license is read and the observer
	 * registered on first use.
	 */
	public final static synchronized SecurityMaster getInstance() {
		if (instance == null)
			instance = new SecurityMaster();
		return instance;
	}

	String lastAccessKey = null;

	private SecurityMaster() {
		update();
		ConfObserver.add("SecurityMaster", new Runnable() {

			public void run() {
				update();
			}
		});
	}

	/**
	 * Rebuilds only for a non-empty license that differs from the last one tried, or while no
	 * cypher exists yet. A failing key is therefore retried on each change notification until some
	 * key succeeds.
	 */
	private void update() {
		Configure conf = Configure.getInstance();
		String thisAccessKey = conf.license;
		if (StringUtil.isNotEmpty(thisAccessKey)) {
			if (cypher == null || !thisAccessKey.equals(lastAccessKey)) {
				lastAccessKey = thisAccessKey;
				try {
					resetLicense(thisAccessKey);
				} catch (Exception e) {
					Logger.println(AnsiPrint
							.red("ValvaDex AccessKey Error :" + e.getMessage()));
				}
			}
		}
	}

	/**
	 * PCODE is copied into the static Configure.PCODE so code without this instance can read it.
	 */
	private void resetLicense(String lic) {
		License.Key key = License.getKey(lic);
		PCODE = key.pcode;
		Configure.PCODE = key.pcode;
		SECURE_KEY = key.security_key;
		cypher = new Cypher(SECURE_KEY, 0);
	}

	private long lastOid = 0;

	/**
	 * The IP string becomes an int from its address bytes. An explicit valvadex.oname system
	 * property wins as given, is logged every time, and skips the name template.
	 */
	public void decideAgentOnameOid(String myIp, final int mac) {
		System.setProperty("valvadex.ip", myIp);
		IP = DataInputX.toInt(IPUtil.toBytes(myIp), 0);
		MAC_HASH = mac;

		String oname = StringUtil.trim(System.getProperty("valvadex.oname"));
		if (StringUtil.isNotEmpty(oname)) {
			this.OID = OidUtil.mkOid(oname);
			this.ONAME = oname;
			Configure.OID = OID;
			System.setProperty("valvadex.oid", Integer.toString(OID));
			Logger.setProcName(oname);
			Logger.println(AnsiPrint.red("OID: " + OID + " ONAME: " + ONAME
					+ " IP: " + IPUtil.toString(IP))
					+ " PID: " + SysJMX.getProcessPID());
			return;
		}
		Configure conf = Configure.getInstance();
		OidUtil ou = new OidUtil();
		ou.setIp(IPUtil.toString(IP));

		// Every value set on ou here is input for the placeholders that mkOname fills in the
		// chosen template.
		int service_port = CastUtil.cint(System.getProperty("valvadex.port"));
		ou.setPort(service_port);
		ou.setPid(SysJMX.getProcessPID());
		ou.setHostName(SysJMX.getHostName());
		ou.setType(JavaTypeEnum.getShortName(System.getProperty("valvadex.type",
				"AP")));
		ou.setCmd(System.getProperty("sun.java.command"));
		ou.setAttr("okind", conf.OKIND_NAME);
		String defName;
		// The default template depends on microservice mode and on whether a service port is set,
		// and valvadex.name overrides any of them.
		if (conf.VALVADEX_MICRO_ENABLED) {
			defName = conf.getValue("valvadex.name.default",
					"{okind}-{ip2}-{ip3}");
		} else {
			if ((service_port > 0)) {
				defName = conf.getValue("valvadex.name.default",
						"{type}-{ip2}-{ip3}-{port}");
			} else {
				defName = conf.getValue("valvadex.name.default",
						"{type}-{ip2}-{ip3}-{pid}");
			}
		}
		oname = ou.mkOname(conf.getValue("valvadex.name", defName));
		this.OID = OidUtil.mkOid(oname);
		this.ONAME = oname;
		Configure.OID = OID;
		Logger.setProcName(oname);
		System.setProperty("valvadex.oid", Integer.toString(OID));
		System.setProperty("valvadex.oname", ONAME);
		// Logs only when the id differs from the last one this path produced; lastOid starts at 0.
		if (lastOid != OID) {
			lastOid = OID;
			Logger.println(AnsiPrint.red("OID: "+ OID + " ONAME: " + ONAME
					+ " IP: " + IPUtil.toString(IP))
					+ " PID: " + SysJMX.getProcessPID());
		}
	}
}
