/*
 * Maps the internal names of connection pool classes to a handler key and wraps each matching
 * class in a ConnectionPoolCV that receives that key. The constructor fills target in two steps.
 * First, when hook_default_pool_enabled is set, it adds the built-in pool classes, each guarded by
 * its own per-pool flag. Then it adds the custom_pool_classes entries from
 * HookingSet.getClassAndKey. reserved reports the map's keys, and transform looks up the class
 * name to find the key.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.counter.task.pools.BasicDataSourcePool;
import valvadex.agent.counter.task.pools.C3P0DataSourcePool;
import valvadex.agent.counter.task.pools.DruidConnPool;
import valvadex.agent.counter.task.pools.HybrisDataSourcePool;
import valvadex.agent.counter.task.pools.JBossConnPool;
import valvadex.agent.counter.task.pools.JeusConnPool;
import valvadex.agent.counter.task.pools.MyDataSource;
import valvadex.agent.counter.task.pools.RedisJedisPool;
import valvadex.agent.counter.task.pools.TomcatConnPool;
import valvadex.agent.counter.task.pools.WebLogicConnPool;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class ConnectionPoolASM extends IASM implements Opcodes {

	/**
	 * Keys are slash-separated internal class names, and values are the handler keys passed to
	 * ConnectionPoolCV.
	 */
	public Map<String, String> target = new HashMap<String, String>();

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(target.keySet());
	}

	public ConnectionPoolASM() {
		target.clear();
		if (ConfHook.hook_default_pool_enabled) {
			setDefaultPoolClass();
		}

		// Custom entries are added after the defaults, so a custom entry for the same class name
		// overwrites the default key in the HashMap.
		target.putAll(HookingSet.getClassAndKey(ConfHook.custom_pool_classes));
	}

	private void setDefaultPoolClass() {
		// hikari
		if (ConfHook.hook_hikari_pool_enabled)
			target.put("com/zaxxer/hikari/pool/HikariPool", "HikariPool");

		if (ConfHook.hook_dbcp_pool_enabled) {
			// The four BasicDataSource variants, from both dbcp generations and Tomcat's
			// repackaged copies, all share one handler key.
			target.put("org/apache/commons/dbcp/BasicDataSource", BasicDataSourcePool.className);
			target.put("org/apache/commons/dbcp2/BasicDataSource", BasicDataSourcePool.className);
			target.put("org/apache/tomcat/dbcp/dbcp/BasicDataSource", BasicDataSourcePool.className);
			target.put("org/apache/tomcat/dbcp/dbcp2/BasicDataSource", BasicDataSourcePool.className);
		}
		if (ConfHook.hook_tomcat_pool_enabled) {
			target.put("org/apache/tomcat/jdbc/pool/ConnectionPool", TomcatConnPool.className);
		}
		if (ConfHook.hook_weblogic_pool_enabled) {
			target.put("weblogic/jdbc/common/internal/ConnectionPool", WebLogicConnPool.className);
		}
		if (ConfHook.hook_jeus_pool_enabled) {
			target.put("jeus/jdbc/connectionpool/ConnectionPoolImpl", JeusConnPool.className);
		}
		if (ConfHook.hook_jboss_pool_enabled) {
			target.put("org/jboss/jca/core/connectionmanager/pool/PoolStatisticsImpl", JBossConnPool.className);
		}
		if (ConfHook.hook_jedis_pool_enabled) {
			target.put("redis/clients/jedis/JedisPool", RedisJedisPool.className);
		}
		if (ConfHook.hook_hybris_pool_enabled) {
			target.put("de/hybris/platform/jdbcwrapper/DataSourceImpl", HybrisDataSourcePool.className);
		}
		if (ConfHook.hook_c3p0_pool_enabled) {
			target.put("com/mchange/v2/c3p0/ComboPooledDataSource", C3P0DataSourcePool.className);
		}
		if (ConfHook.hook_druid_pool_enabled) {
			target.put("com/alibaba/druid/pool/DruidDataSource", DruidConnPool.className);
		}

		// This entry is added whenever default pools are enabled, because it has no per-pool flag
		// of its own.
		target.put("bmt/ds/MyDataSource", MyDataSource.className);

	}

	@Override
	public ClassVisitor transform(final ClassVisitor cv, final String className, final ClassDesc classDesc) {
		// One lookup decides both whether to instrument the class and which key the visitor gets;
		// an unmatched class keeps its visitor unchanged.
		if (target.containsKey(className)) {
			return new ConnectionPoolCV(cv, target.get(className));
		}
		return cv;
	}

}
