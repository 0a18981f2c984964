/*
 * Holds the settings that decide how system CPU is measured and rereads them on each apply;
 * findType turns them into a collector code. The ECS switch defaults to whether the ECS metadata
 * variables exist in the environment, both at class load and when the key is unset. Auto mode then
 * prefers ECS.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfSysMon {

	/**
	 * Which collector measures system CPU: auto, ecs, kube, linux, jmx, shell, sigar or oshi.
	 */
	public static String sysmon_type = "auto";

	public static boolean aws_ecs_enabled = hasEcsEnv();
	public static boolean aws_ecs_metadata_uri_recent_enabled = true;
	public static int aws_ecs_stat_interval = 5000;
	public static boolean aws_ecs_limits_uri_postfix_enabled = true;
	public static String aws_ecs_limits_uri_postfix = "/task";

	public static boolean sigar_enabled = false;
	public static boolean oshi_disk_enabled = false;
	public static String oshi_disk_path = "/";
	public static float correction_factor_cpu = 1.0f;

	public static void apply(Configure conf) {
		// Lower-cased so that values such as "ECS" or "Kube" still match the literals in findType.
		sysmon_type = conf.getValue("sysmon_type", "auto").toLowerCase();

		aws_ecs_enabled = conf.getBoolean("aws_ecs_enabled", hasEcsEnv());
		aws_ecs_metadata_uri_recent_enabled = conf.getBoolean("aws_ecs_metadata_uri_recent_enabled", true);
		aws_ecs_stat_interval = conf.getInt("aws_ecs_stat_interval", 5000, 1000);
		aws_ecs_limits_uri_postfix_enabled = conf.getBoolean("aws_ecs_limits_uri_postfix_enabled", true);
		aws_ecs_limits_uri_postfix = conf.getValue("aws_ecs_limits_uri_postfix", "/task");

		sigar_enabled = conf.getBoolean("sigar_enabled", false);
		oshi_disk_enabled = conf.getBoolean("oshi_disk_enabled", false);
		oshi_disk_path = conf.getValue("oshi_disk_path", "/");
		correction_factor_cpu = conf.getFloat("correction_factor_cpu", 1.0f);
	}

	/**
	 * Codes of ResSysCPU: 2 ECS, 3 KUBE, 4 Linux /proc/stat, 5 JMX, 6 Shell, 7 Sigar, 8 OSHI. Never 1,
	 * which ResSysCPU keeps for "nothing chosen yet". In auto mode ECS wins over KUBE, else JMX.
	 */
	public static byte findType() {
		String t = sysmon_type;
		if ("ecs".equals(t))
			return 2;
		if ("kube".equals(t))
			return 3;
		if ("linux".equals(t))
			return 4;
		if ("shell".equals(t))
			return 6;
		if ("sigar".equals(t))
			return 7;
		if ("oshi".equals(t))
			return 8;
		// Example: auto with aws_ecs_enabled false and the micro switch on gives 3; with both off
		// it falls through to 5.
		if ("auto".equals(t)) {
			if (aws_ecs_enabled)
				return 2;
			if (Configure.getInstance().VALVADEX_MICRO_ENABLED)
				return 3;
		}
		// Reached for "jmx" and for any unrecognised type, so a misspelt value measures through
		// JMX.
		return 5;
	}

	private static boolean hasEcsEnv() {
		// System.getenv can throw a SecurityException under a security manager; ECS then counts as
		// absent.
		try {
			return System.getenv("ECS_CONTAINER_METADATA_URI") != null
					|| System.getenv("ECS_CONTAINER_METADATA_URI_V4") != null;
		} catch (Throwable t) {
			return false;
		}
	}
}
