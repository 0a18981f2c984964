/*
 * Runs one daemon thread that, while perfx_jmx_enabled is set, sleeps perfx_jmx_interval and then
 * runs one IAction per configured category. reconfig rebuilds the category-to-pattern map from
 * built-in Tomcat and NIO buffer-pool switches plus ConfPerfX.perfx_jmx_config, and runs again on
 * each configuration change through ConfObserver. Actions are created lazily per category in
 * process and dropped by reconfig when their pattern changes. jmx and jmxActions are therefore
 * shared between the polling loop and the observer callback.
 */
package valvadex.perfx.jmx;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfPerfX;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.ThreadUtil;

public class PerfXJMX extends Thread {
	private static PerfXJMX instance;

	/**
	 * Creates, names and starts the thread on the first call only; synchronized so two callers
	 * cannot start two threads.
	 */
	public static final synchronized PerfXJMX getInstance() {
		if (instance == null) {
			instance = new PerfXJMX();
			instance.setName("ValvaDex-PerfX-JMX");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	/**
	 * Category to object-name pattern, capped at 100 entries by setMax.
	 */
	StringKeyLinkedMap<String> jmx = new StringKeyLinkedMap<String>().setMax(100);
	StringKeyLinkedMap<IAction> jmxActions = new StringKeyLinkedMap<IAction>().setMax(100);

	@Override
	public void run() {
		reconfig();
		ConfObserver.add(PerfXJMX.class.getName(), new Runnable() {
			public void run() {
				reconfig();
			}
		});
		while (true) {
			// While disabled the loop only wakes every 10 s to re-check the flag.
			if (!ConfPerfX.perfx_jmx_enabled) {
				ThreadUtil.sleep(10000);
				continue;
			}

			ThreadUtil.sleep(ConfPerfX.perfx_jmx_interval);

			try {
				process();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	Configure conf = Configure.getInstance();

	private void reconfig() {
		// The four Tomcat switches default to perfx_tomcat_enabled; the NIO buffer-pool switch
		// defaults to off.
		boolean defValue = ConfPerfX.perfx_tomcat_enabled;

		jmx.clear();
		setConf("perfx_tomcat_connector_enabled", defValue, "tomcat_connector", "Catalina:type=Connector,*");
		setConf("perfx_tomcat_datasource_enabled", defValue, "tomcat_datasource", "Catalina:type=DataSource,*");
		setConf("perfx_tomcat_threadpool_enabled", defValue, "tomcat_threadpool", "Catalina:type=ThreadPool,*");
		setConf("perfx_tomcat_executor_enabled", defValue, "tomcat_executor", "Catalina:type=Executor,*");
		setConf("perfx_java_nio_bufferpool_enabled", false, "java_nio_bufferpool", "java.nio:type=BufferPool,*");

		// Entries from perfx_jmx_config are put after the built-ins, so one with the same category
		// key replaces the built-in pattern.
		toConfJmx();

		// Actions for categories no longer configured, or whose query changed, are dropped; the
		// next process() builds them again with the new query.
		String[] keys = jmxActions.keyArray();
		for (String key : keys) {
			if (!jmx.containsKey(key) || !jmx.get(key).equals(((EachAction) jmxActions.get(key)).jmxName)) {
				jmxActions.remove(key);
			}
		}
	}

	private void toConfJmx() {
		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<String>> en = ConfPerfX.perfx_jmx_config.entries();
		while (en.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<String> ent = en.nextElement();
			jmx.put(ent.getKey(), ent.getValue());
		}
	}

	private void setConf(String confKey, boolean defValue, String jmxKey, String jmxValue) {
		if (conf.getBoolean(confKey, defValue)) {
			jmx.put(jmxKey, jmxValue);
		}
	}

	private void process() {
		process(jmx.keys());
	}

	private void process(StringEnumer en) {
		while (en.hasMoreElements()) {
			String category = en.nextString();

			IAction act = this.jmxActions.get(category);
			if (act == null) {
				act = new EachAction(category, jmx.get(category));
				jmxActions.put(category, act);
			}
			act.process();
		}
	}
}
