/*
 * Fills cores, metering (set to the core count) and host IP, then passes the pack to a system
 * collector chosen from ConfSysMon.findType. The first process call runs update and registers it
 * as a configuration observer, so later configuration changes choose the collector again. Until a
 * type other than 1 is found, sysmon does nothing.
 */
package valvadex.agent.counter.task;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.res.SystemECSTask;
import valvadex.agent.counter.task.res.SystemJMXTask;
import valvadex.agent.counter.task.res.SystemKubeTask;
import valvadex.agent.counter.task.res.SystemLinuxTask;
import valvadex.agent.counter.task.res.SystemOshiTask;
import valvadex.agent.counter.task.res.SystemShellTask;
import valvadex.agent.counter.task.res.SystemSigarTask;
import valvadex.agent.counter.task.res.util.AwsEcsClientThread;
import valvadex.agent.kube.KubeClient;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.CounterPack1;
import valvadex.logsink.watch.WatchLogManager;
import valvadex.util.SystemUtil;

public class ResSysCPU implements ICounterTask {
	/**
	 * Starts at 1, so a findType result of 1 keeps the no-op collector.
	 */
	protected byte systype = 1;
	protected ICounterTask sysmon = new ICounterTask() {
		public void process(CounterPack1 p) {
		}
	};

	public void process(CounterPack1 p) {
		p.cpu_cores = Runtime.getRuntime().availableProcessors();
		p.metering = p.cpu_cores;
		p.host_ip = SecurityMaster.getInstance().IP;
		if (first) {
			try {
				this.update(Configure.getInstance());
				ConfObserver.add("ResSysCPU", new Runnable() {
					public void run() {
						update(Configure.getInstance());
					}
				});
			} catch (Throwable t) {
				Logger.red("[ResSysCPU] " + t);
			}
			// Cleared even if update threw, so setup is not retried.
			first = false;
		}
		sysmon.process(p);
	}

	/**
	 * Runs on every configuration update and starts the watch-log, Kubernetes and ECS helpers only
	 * when their flags are on.
	 */
	private void init() {
		if (ConfLogSink.watchlog_enabled) {
			WatchLogManager.getInstance();
		}
		if (Configure.getInstance().VALVADEX_MICRO_ENABLED) {
			KubeClient.getInstance();
		}
		if (ConfSysMon.aws_ecs_enabled) {
			AwsEcsClientThread.getInstance();
		}
	}

	private void update(Configure conf) {
		init();

		byte thisType = ConfSysMon.findType();

		// An unchanged type keeps the existing collector and any state it holds.
		if (systype == thisType)
			return;

		systype = thisType;

		// pick the collector for the system monitor type
		switch (thisType) {
		case 2:
			sysmon = new SystemECSTask();
			Logger.println("SysCpu", "System CPU collected by 'ECS' task");
			break;
		case 3:
			sysmon = new SystemKubeTask();
			Logger.println("SysCpu", "System CPU collected by 'KUBE' task");
			break;
		case 4:
			sysmon = new SystemLinuxTask();
			Logger.println("SysCpu", "System CPU collected by 'LNUX /proc/stat'");
			break;
		case 5:
			sysmon = new SystemJMXTask();
			Logger.println("SysCpu", "System CPU collected by 'JMX' task");
			break;
		case 6:
			sysmon = new SystemShellTask();
			Logger.println("SysCpu", "System CPU collected by 'Shell'");
			break;
		case 7:
			sysmon = new SystemSigarTask();
			Logger.println("SysCpu", "System CPU collected by 'Sigar'");
			break;
		case 8:
			// Type 8 uses OSHI only on Java 8 or later and falls back to JMX otherwise.
			if (SystemUtil.IS_JAVA_OVER8()) {
				sysmon = new SystemOshiTask();
				Logger.yellow("OSHI",  "System CPU collected by 'OSHI'");
				Logger.yellow("OSHI",  "oshi_disk_enabled=" + ConfSysMon.oshi_disk_enabled);
				Logger.yellow("OSHI",  "oshi_disk_path=" + ConfSysMon.oshi_disk_path);
			} else {
				sysmon = new SystemJMXTask();
				Logger.println("SysCpu", "System CPU collected by 'JMX' , OSHI load fail, under Java8");
			}
			break;
		// Any other type value falls back to JMX.
		default:
			sysmon = new SystemJMXTask();
			Logger.println("SysCpu", "System CPU collected by 'JMX' task(none)");
		}
	}

	private boolean first = true;
}
