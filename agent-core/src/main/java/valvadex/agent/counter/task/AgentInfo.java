/*
 * A periodic counter task that stamps the counter pack with the start time and container key, and
 * schedules resends of identity data. Boot info and component versions go out first 5 minutes
 * after construction, then every 12 hours. Once the session has been connected for over 5 seconds,
 * method texts are reset once and then sent on each call. Object, node, container and trace-spec
 * names are resent every 5 minutes. A shutdown marker file is checked, the HTTP-call step version
 * is set, and meta tags are sent. The state lives in nextTime, last_name_sent, file and the static
 * first_connected.
 */
package valvadex.agent.counter.task;

import java.io.File;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.boot.CloudPlatformHelper;
import valvadex.agent.boot.ComponentsVersions;
import valvadex.agent.conf.ConfAgentTags;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfVersion;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.net.TcpSession;
import valvadex.agent.tags.AgentMetaTags;
import valvadex.agent.tools.KubeUtil;
import valvadex.agent.trace.urlnorm.RebuildUrlNormScheduler;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.step.HttpcStepX;
import valvadex.util.AnsiPrint;
import valvadex.util.SysJMX;

public class AgentInfo implements ICounterTask {
	/**
	 * Shared boot parameter pack, handed to cloud platform detection and sendBoot.
	 */
	public static ParamPack info;
	public void process(CounterPack1 p) {
		ComponentsVersions.search();
		RebuildUrlNormScheduler.checkBuildScanOrReset();
		p.starttime = SysJMX.getStartTime();

		long now = System.currentTimeMillis();
		// Cloud platform detection runs only until HAS_CHECKED is set, so it does not repeat every
		// 12 hours.
		if (now > nextTime) {
			nextTime = now + (1000L * 60 * 60 * 12);
			if (ConfAgentTags.kic_enabled && !CloudPlatformHelper.HAS_CHECKED) {
				CloudPlatformHelper.update(info);
			}
			DataPackSender.sendBoot(info);
			ComponentsVersions.send();
		}
		
		// A last_connected_time of 0 means no connection yet. The method text reset happens once
		// per JVM because first_connected is static.
		if (TcpSession.last_connected_time > 0 && now > TcpSession.last_connected_time + 5000) {
			if (first_connected == true) {
				first_connected = false;
				DataTextAgent.getInstance().reset();
			}
			DataTextAgent.sendMethodAfterBoot();
		}

		sendName(now);

		p.containerKey = KubeUtil.container_key;

		checkAutoScaleIn();

		// Only a configured value of 1 selects version 1; any other value selects 2.
		if (ConfVersion.trace_httpc_version == 1) {
			HttpcStepX.VERSION = 1;
		} else {
			HttpcStepX.VERSION = 2;
		}

		AgentMetaTags.sendTags();
	}

	/**
	 * The first boot send is 300000 ms after this object is created; after that, each send is
	 * 43200000 ms (12 hours) apart.
	 */
	public long nextTime = System.currentTimeMillis() + 300 * 1000L;
	private long last_name_sent = 0;

	/**
	 * Runs at most once per 300000 ms. Since last_name_sent starts at 0, the first call sends.
	 * Each id and name pair is added only when its id is nonzero or its text is non-empty.
	 */
	private void sendName(long now) {
		if (now - last_name_sent < 300 * 1000L) {
			return;
		}
		last_name_sent = now;

		SecurityMaster sm = SecurityMaster.getInstance();
		if (sm.ONAME != null) {
			DataTextAgent.getInstance().add((byte) 13, sm.OID, sm.ONAME);
		}
		Configure conf = Configure.getInstance();
		if (conf.OKIND != 0) {
			DataTextAgent.getInstance().add((byte) 57, conf.OKIND, conf.OKIND_NAME);
		}
		if (conf.ONODE != 0) {
			DataTextAgent.getInstance().add((byte) 63, conf.ONODE, conf.ONODE_NAME);
		}
		if (KubeUtil.container_key != 0) {
			DataTextAgent.getInstance().add((byte) 60, KubeUtil.container_key, KubeUtil.container_id);
		}
		if (ConfMTrace.mtrace_spec != null && ConfMTrace.mtrace_spec.length() > 0) {
			DataTextAgent.getInstance().add((byte) 53, ConfMTrace.mtrace_spec_hash, ConfMTrace.mtrace_spec);
		}
	}

	private int pid = SysJMX.getProcessPID();
	File file = null;

	/**
	 * A file named valvadex_<pid>.shutdown in valvadex.home raises a SILENT_SHUTDOWN event and is then
	 * deleted, so each file reports once.
	 */
	private void checkAutoScaleIn() {
		// The marker path is built and logged once, then reused on every call.
		if (file == null) {
			String home = System.getProperty("valvadex.home", ".");
			file = new File(home, "valvadex_" + pid + ".shutdown");
			Logger.println(AnsiPrint.yellow("check shutdown check: dir=[" + home + "] file=[valvadex_" + pid + ".shutdown]"));
		}
		if (file.exists() == true) {
			Logger.println(AnsiPrint.red("delete shutdown check: " + file.getAbsolutePath()));
			EventPack e = new EventPack();
			e.title = "SILENT_SHUTDOWN";
			e.level = 10;
			DataPackSender.send(e);
			file.delete();
		}
	}

	private static boolean first_connected = true;

}
