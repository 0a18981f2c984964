/*
 * Holds the perfx collector settings and reloads them from a Configure object in apply. The
 * per-collector flags are read first, and perfx_enabled is then true only when at least one of
 * them is true. When JMX collection is on, jmx scans the raw properties for category keys and
 * builds two maps that replace the current ones; when it is off, both maps are emptied.
 */
package valvadex.agent.conf;

import java.util.Enumeration;
import java.util.Properties;

import valvadex.agent.Configure;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringSet;
import valvadex.util.StringUtil;

public class ConfPerfX {

	// jmx
	public static boolean perfx_enabled = false;
	public static boolean perfx_debug_enabled = false;

	public static boolean perfx_java_enabled = false;
	public static boolean perfx_jedis_enabled = false;
	public static boolean perfx_jmx_enabled = false;
	public static boolean perfx_plugin_enabled = false;
	public static boolean perfx_tomcat_enabled = false;

	public static int perfx_java_interval = 5000;
	public static int perfx_jedis_interval = 5000;
	public static int perfx_jmx_interval = 5000;

	public static int perfx_jmx_value_limit = 100;
	public static StringKeyLinkedMap<String> perfx_jmx_config = new StringKeyLinkedMap<String>();
	public static StringKeyLinkedMap<StringSet> perfx_jmx_config_ignore = new StringKeyLinkedMap<StringSet>();
	public static boolean perfx_jmx_tag_from_objectname_enabled = false;

	public static void apply(Configure conf) {
		perfx_java_enabled = conf.getBoolean("perfx_java_enabled", false);
		perfx_jedis_enabled = conf.getBoolean("perfx_jedis_enabled", false);
		perfx_jmx_enabled = conf.getBoolean("perfx_jmx_enabled", false);
		perfx_plugin_enabled = conf.getBoolean("perfx_plugin_enabled", false);
		perfx_tomcat_enabled = conf.getBoolean("perfx_tomcat_enabled", false);
		perfx_jmx_tag_from_objectname_enabled = conf.getBoolean("perfx_jmx_tag_from_objectname_enabled", false);

		perfx_debug_enabled = conf.getBoolean("perfx_debug_enabled", false);
		// set main flag
		perfx_enabled = false;
		// perfx_enabled is reset to false before the ORs, so turning every collector off clears it
		// on the next apply.
		perfx_enabled = perfx_enabled || perfx_java_enabled;
		perfx_enabled = perfx_enabled || perfx_jedis_enabled;
		perfx_enabled = perfx_enabled || perfx_jmx_enabled;
		perfx_enabled = perfx_enabled || perfx_plugin_enabled;
		perfx_enabled = perfx_enabled || perfx_tomcat_enabled;

		perfx_java_interval = conf.getInt("perfx_java_interval", 5000, 2000);
		perfx_jedis_interval = conf.getInt("perfx_jedis_interval", 5000, 2000);
		perfx_jmx_interval = conf.getInt("perfx_jmx_interval", 5000, 2000);

		perfx_jmx_value_limit = conf.getInt("perfx_jmx_value_limit", 100);

		if (perfx_jmx_enabled) {
			// The JMX maps are rebuilt only while perfx_jmx_enabled is true. Turning it off clears
			// the existing map objects in place instead of replacing them.
			jmx(conf.property);
		} else {
			perfx_jmx_config.clear();
			perfx_jmx_config_ignore.clear();
		}

	}

	/**
	 * Builds both maps in new locals and assigns them only after the whole scan. If anything
	 * throws, such as a key that is not a String failing the cast, the previous maps are kept.
	 */
	private static void jmx(Properties p) {

		try {
			StringKeyLinkedMap<String> jmxConf = new StringKeyLinkedMap<String>();
			StringKeyLinkedMap<StringSet> jmxConfIgnore = new StringKeyLinkedMap<StringSet>();
			// property key example : perfx_jmx@${category}=${value}

			for (Enumeration<Object> en = p.keys(); en.hasMoreElements();) {
				String key = (String) en.nextElement();
				if (key.startsWith("perfx_jmx@")) {
					// perfx_jmx@db=x gives the category "db" with the value "x"; entries whose
					// trimmed value is empty are skipped.
					String category = key.substring("perfx_jmx@".length());
					String value = StringUtil.trimEmpty(p.getProperty(key));
					if (value.length() > 0) {
						jmxConf.put(category, value);
					}
				}
				if (key.startsWith("perfx_jmx_ignore@")) {
					String category = key.substring("perfx_jmx_ignore@".length());
					String value = StringUtil.trimEmpty(p.getProperty(key));
					if (value.length() > 0) {
						// The ignore value is split on commas into a set, so
						// perfx_jmx_ignore@db=a,b maps "db" to a set holding a and b.
						jmxConfIgnore.put(category, new StringSet().putAll(StringUtil.tokenizer(value, ",")));
					}
				}
			}
			perfx_jmx_config = jmxConf;
			perfx_jmx_config_ignore = jmxConfIgnore;
		} catch (Exception e) {
		}
	}

}
