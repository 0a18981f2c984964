/*
 * Holds the agent's settings as public fields, rereads a properties file every five seconds on a
 * daemon thread, and rewrites most fields from it. getInstance creates and starts the single
 * background thread. Its run loop calls reload, which does nothing unless the file's modification
 * time or BaseConfig.filetime has changed. Otherwise reload loads the file, merges it through
 * BaseConfig when that holds properties, and passes it through ConfigValueUtil.replaceSysProp.
 * apply then copies each key into a field and hands this object to the per-area Conf classes.
 * Typed getters share the one property table and fall back to defaults on missing or unparsable
 * values, and waitForInit lets callers block until the first apply has finished.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import valvadex.agent.conf.ConfAgentTags;
import valvadex.agent.conf.ConfApdex;
import valvadex.agent.conf.ConfCollection;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.conf.ConfDiskUsage;
import valvadex.agent.conf.ConfFastPerf;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfLog;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfMethodStat;
import valvadex.agent.conf.ConfPerfX;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.conf.ConfProfile;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfUser;
import valvadex.agent.conf.ConfVersion;
import valvadex.agent.conf.ConfWeaving;
import valvadex.agent.conf.util.BaseConfig;
import valvadex.agent.conf.util.ConfBaseClientThread;
import valvadex.agent.conf.util.ServiceNameMode;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.conf.ConfigValueUtil;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.reqlog.ReqLogConf;
import valvadex.util.CastUtil;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntIntLinkedMap;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntSet;
import valvadex.util.LinkedSet;
import valvadex.util.StrMatch;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringSet;
import valvadex.util.StringUtil;
import valvadex.util.SystemUtil;
import valvadex.util.ThreadUtil;

/**
 * The singleton is itself the reload thread. apply overwrites these public fields in place on
 * every reload that finds a change, so a field keeps its declared initializer only until the first
 * apply runs.
 */
public class Configure extends Thread {

	public static long PCODE;
	public static int OID;

	public static boolean TCP_SESSION_ALLOWED = false;
	/**
	 * True only when the valvadex.play2 system property starts with "2.". It is fixed for the life
	 * of the class.
	 */
	public static final boolean PLAY2_ENABLED = System.getProperty("valvadex.play2", "").startsWith("2.");
	/**
	 * Fixed when the class loads. It chooses which system properties name the config file and
	 * which keys give the server host, and apply forces several features off when it is set.
	 */
	public static boolean MODE_BSM = AgentModeUtil.isBsmMode();

	/**
	 * Filled in the static block from the POD_NAME environment variable, or PODNAME when that is
	 * absent. apply uses it as the last fallback for OKIND_NAME and as the default for
	 * valvadex.kubernetes.enabled.
	 */
	public static String POD_NAME;

	/**
	 * Filled from the OKIND environment variable in the static block. When it is non-null, apply
	 * uses it as the okind default ahead of the POD_NAME prefix.
	 */
	private static String ENV_OKIND;
	// allow all packet include data
	public static boolean NO_DROP_PACK = false;

	/**
	 * Volatile so that the write at the end of apply on the reload thread is seen by the polling
	 * loop in waitForInit on other threads. It becomes true only after every Conf class apply call
	 * has returned.
	 */
	private volatile boolean CONFIG_INITED;

	private static Configure instance;

	/**
	 * HashUtil.hash of OKIND_NAME, or 0 when that name is empty or null.
	 */
	public int OKIND;
	public String OKIND_NAME;
	/**
	 * HashUtil.hash of ONODE_NAME, or 0 when no node name was found in the property or the
	 * environment.
	 */
	public int ONODE;
	public String ONODE_NAME;
	public boolean VALVADEX_MICRO_ENABLED;

	/**
	 * Synchronized, so concurrent first calls create and start only one thread. The thread is a
	 * daemon and does not keep the JVM alive. run sleeps before its first reload, so fields hold
	 * their initializers for about five seconds unless reload is called directly. waitForInit
	 * blocks until that first apply completes.
	 */
	public static final synchronized Configure getInstance() {

		if (instance == null) {
			instance = new Configure();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	/**
	 * Package-private. getInstance and getKeyValueInfo use it to get an object whose fields hold
	 * only their initializer values, with no file loaded and no thread started.
	 */
	Configure() {
	}

	/**
	 * The argument is ignored. The instance is neither started nor loaded, so its fields stay at
	 * their initializers until reload is called on it.
	 */
	public Configure(boolean r) {
	}

	public boolean _enable_boot_scan = true;
	public boolean _enable_boot_file = true;

	public boolean shutdown = false;

	/**
	 * Derived in apply as not shutdown and the enabled key. It gates the transaction, sql, httpc,
	 * profile, remote and counter switches, but not jdbc_url_enabled or the active stack settings.
	 */
	public boolean enabled = true;
	public String license = "";
	/**
	 * 0 when no license key is present. Otherwise it is HashUtil.hash64 of the license text.
	 */
	public long license_hash64 = 0;
	public boolean transaction_enabled = true;
	public boolean sql_enabled = true;
	public boolean jdbc_url_enabled = true;
	public boolean httpc_enabled = true;
	public boolean profile_enabled = true;

	public boolean circular_profile_enabled = false;

	/**
	 * apply sets this to 2 when circular_profile_enabled is true and to 1 otherwise.
	 */
	public int _profile_collecting_mode = 1;

	public boolean remote_enabled = true;
	public boolean counter_enabled = true;

	public boolean active_stack_enabled = true;

	public boolean async_stack_enabled = false;

	public int active_stack_count = 50;
	public int active_stack_second = 10;
	/**
	 * In apply this defaults to true only when the file has no active_stack_count key at all, so
	 * an explicit count turns automatic sizing off unless this key says otherwise.
	 */
	public boolean auto_active_stack_count = true;

	public boolean active_stack_zip_enabled = false;
	public boolean active_stack_thread_name_enabled = false;

	/**
	 * apply rounds the configured value down to a multiple of 128.
	 */
	public int cypher_level = 128;
	public int encrypt_level = 2;

	public int _counter_interval = 5 * 1000;
	public String object_name = null;

	/**
	 * After apply this is never null or empty. It falls back to a single loopback entry, and
	 * getValvadexServerHost rotates through it.
	 */
	public String valvadex_server_host[] = { "127.0.0.1" };
	public int valvadex_server_port = 6600;
	public int tcp_so_timeout = 30 * 1000;
	public int tcp_connection_timeout = 5000;
	public int net_send_max_bytes = 5 * 1024 * 1024;

	public int auto_oname_so_timeout = 8000;

	/**
	 * Both queue sizes are raised to at least 10 in apply.
	 */
	public int net_send_queue1_size = 128;
	public int net_send_queue2_size = 256;

	public boolean profile_http_header_enabled = false;

	private static final String DEFAULT_IGNORE_HEADER = "Cookie,cookie,accept,user-agent,referer";
	/**
	 * Rebuilt in apply from a comma-separated list, defaulting to DEFAULT_IGNORE_HEADER.
	 */
	public StringSet profile_http_header_ignore_keys = new StringSet();
	public String profile_http_header_url_prefix = "/";

	public boolean profile_http_parameter_enabled = false;
	/**
	 * Null means no key list was given. A non-empty value is split on commas.
	 */
	public String[] profile_http_parameter_keys = null;
	public String profile_http_parameter_url_prefix = "/";
	public boolean profile_connection_open_enabled = true;
	/**
	 * apply clamps the step counts so that normal is at most heavy and heavy is at most max.
	 */
	public int profile_step_normal_count = 1000;
	public int profile_step_heavy_count = 1020;
	public int profile_step_max_count = 1024;
	public int profile_step_heavy_time = 100;

	public static final int DEFAULT_PROFILE_BASETIME = 500;
	/**
	 * apply reads this key only when its value is something other than "auto". When the key is
	 * missing or says auto, the field keeps whatever value it already held.
	 */
	public int profile_basetime = 500;
	public boolean auto_profile_basetime = true;

	public int cache_pstmt_size = 500;

	public boolean profile_sql_param_enabled = false;
	public boolean profile_sql_resource_enabled = false;
	public boolean profile_method_resource_enabled = false;
	public boolean profile_httpc_resource_enabled = false;
	public boolean _profile_prepare_sql = false;
	public boolean profile_dbc_close = false;

	public boolean profile_method_error_stack = false;
	public int profile_method_error_depth = 50;

	public boolean trace_auto_transaction_enabled = false;
	public boolean trace_auto_transaction_backstack_enabled = true;
	public boolean trace_background_socket_enabled = true;

	/**
	 * True when either the header key or the parameter key for the transaction name is non-empty.
	 */
	public boolean _has_transaction_name_key = false;
	public String trace_transaction_name_header_key;
	public String trace_transaction_name_key;

	public int trace_error_callstack_depth = 50;
	public int trace_active_callstack_depth = 50;
	public int trace_active_transaction_yellow_time = 3000;
	public int trace_active_transaction_red_time = 8000;

	public String trace_http_client_ip_header_key = "x-forwarded-for";
	public boolean has_client_ip_header_key = false;

	public boolean trace_dbc_wrap_notx_enabled = false;

	/**
	 * Also turned on when trace_sql_wrapper_enabled or the trace_dbc_leak_enabled key is true.
	 */
	public boolean trace_dbc_wrap_enabled = false;

	public boolean trace_dbc_leak_fullstack_enabled = false;
	public boolean trace_dbc_leak_txid_enabled = false;
	public boolean trace_dbc_leak_fullstack_log_enabled = true;

	public boolean trace_dbc_stmt_getcon_enabled = false;

	public boolean trace_sql_wrapper_enabled = false; // Statement,PStmt,CallableStatement
	public boolean wrapper_rs_enabled = true; // Resultset

	public boolean wrapper_stmt_enabled = true; // Statement
	public boolean wrapper_pstmt_enabled = true; // PStmt
	public boolean wrapper_cstmt_enabled = true; // CallableStatement

	public boolean httpc_hostport_enabled = false;
	public String trace_httpc_normalize_urls = "";
	public boolean trace_httpc_normalize_enabled = true;
	public boolean trace_httpc_trim_enabled = false;
	public String[] trace_httpc_normalize_prefix = new String[0];

	public String trace_normalize_urls = "";
	public String[] trace_normalize_prefix = new String[0];
	public int trace_normalize_urls_reset = 0;
	public boolean trace_normalize_enabled = true;
	public boolean trace_auto_normalize_enabled = true;
	public boolean trace_sql_normalize_enabled = true;
	public String trace_auto_normalize_base_context = "";
	/**
	 * True only when the trimmed base context is longer than one character. A bare "/" leaves it
	 * false, while "/app" sets it.
	 */
	public boolean _is_trace_auto_normalize_base_context = false;
	public boolean trace_component_enabled = true;
	public int trace_component_reset = 0;
	/**
	 * Holds HashUtil.hash of each trimmed, non-empty URL from the trace_ignore_url_set key.
	 */
	public IntSet trace_ignore_url_set = new IntSet();
	public boolean _is_trace_ignore_url_prefix = false;
	public String trace_ignore_url_prefix = null;

	public boolean profile_custom_leak_enabled = true;

	private static final String DEFAULT_WEB_STATIC_CONTENT_EXTENSIONS = "js, htm, html, gif, png, jpg, css, swf, ico";
	public String web_static_content_extensions = DEFAULT_WEB_STATIC_CONTENT_EXTENSIONS;

	/**
	 * For the jdbc, sql and httpc limits, apply turns zero or negative values into
	 * Integer.MAX_VALUE through getIntMustUpZero. The tx limit is read as given.
	 */
	public int profile_error_jdbc_fetch_max = 10000;
	public int profile_error_sql_time_max = 30000;
	public int profile_error_httpc_time_max = 10000;
	public int profile_error_tx_time_max = 0;
	public boolean profile_error_step_enabled = false;

	/**
	 * Set from ServiceNameMode.getMode. service_name_index is reread only when the mode is 4, so
	 * under other modes it keeps its earlier value.
	 */
	public int service_name_mode = 0;
	public int service_name_index = 0;
	/**
	 * setStaticContents builds a fresh set and then assigns it here, rather than clearing and
	 * refilling this one.
	 */
	private Set<String> static_contents = new HashSet<String>();

	public boolean thread_dump_enabled = false;
	public long thread_dump_interval = 3600 * 1000L;
	public int thread_dump_cpu = -1;
	public int thread_dump_actx = 300;
	public int boot_redefine_size = 100;
	public boolean counter_procfd_enabled = true;
	public boolean counter_netstat_enabled = false;

	/**
	 * Each hash is HashUtil.hash of the raw key value, or 0 when the matching position list is
	 * empty.
	 */
	public int _profile_position_sql_hash = 0;
	public int _profile_position_httpc_hash = 0;
	public int _profile_position_method_hash = 0;

	public String[] profile_position_sql = new String[0];
	public String[] profile_position_httpc = new String[0];
	public String[] profile_position_method = new String[0];
	public int profile_position_depth = 50;

	public boolean time_sync_enabled = true;
	public long time_sync_interval_ms = 3600 * 1000L;

	public boolean detect_deadlock_enabled = false;

	public int text_reset = 0;
	public int text_queue_size = 200;
	public boolean text_zip_enabled = false;
	public int plugin_reload_interval = 20000;
	public boolean plugin_access_jarfiles = false;

	// auto
	public boolean auto_oname_enabled = false;
	public String auto_oname_prefix = "agent";
	public int auto_oname_reset = 0;
	public int valvadex_name_reset = 0;

	public boolean error_snap_enabled = true;
	public boolean transaction_status_error_enable = true;
	/**
	 * 2 when the transaction_status_mode key is "info" in any letter case or "2". Any other value
	 * gives 1.
	 */
	public byte transaction_status_error_mode = 1;
	public IntSet status_ignore = new IntSet();
	/**
	 * Maps each status code to a set of HashUtil hashes of the URLs listed with it. It is built by
	 * load_status_ignore_set.
	 */
	public IntKeyLinkedMap<IntSet> status_ignore_set = new IntKeyLinkedMap<IntSet>();
	public IntSet status_alert_ignore = new IntSet();
	public IntKeyLinkedMap<IntSet> status_alert_ignore_set = new IntKeyLinkedMap<IntSet>();

	public boolean httpc_status_error_enable = true;
	public byte httpc_status_error_mode = 1;
	public IntSet httpc_status_ignore = new IntSet();
	public IntSet httpc_status_alert_ignore = new IntSet();
	public IntKeyLinkedMap<IntSet> httpc_status_url_ignore_set = new IntKeyLinkedMap<IntSet>();
	/**
	 * Each _has_ flag caches whether the map beside it is non-empty after apply.
	 */
	public boolean _has_httpc_status_url_ignore_set = false;
	public IntKeyLinkedMap<IntSet> httpc_status_url_alert_ignore_set = new IntKeyLinkedMap<IntSet>();
	public boolean _has_httpc_status_url_alert_ignore_set = false;
	public IntKeyLinkedMap<IntSet> httpc_status_host_ignore_set = new IntKeyLinkedMap<IntSet>();
	public boolean _has_httpc_status_host_ignore_set = false;

	// async-stack
	public String async_thread_match = "";
	/**
	 * One StrMatch for each trimmed, non-empty token of async_thread_match.
	 */
	public StrMatch[] _async_thread_match_set = new StrMatch[0];
	/**
	 * Holds String.hashCode values of trimmed tokens, not HashUtil hashes.
	 */
	public IntSet async_thread_parking_class = new IntSet();
	public IntSet async_thread_parking_method = new IntSet();

	// update count
	public boolean profile_update_count = false;

	// pstmt
	public boolean attach_pstmt_enabled = true;
	// recursive possible method info >> hashed
	public int recursive_max = 1000000;
	public long recursive_event_interval = 30000L;

	public int heap_event_percent = 90;
	public int heap_event_duration = 30000;
	public long heap_event_interval = 5 * 60 * 1000L;
	public boolean heap_event_enabled = false;
	public String heap_event_action = null;

	public boolean exception_enabled = false;
	public boolean exception_status_code_enable = false;
	public boolean trace_referer_enabled = false;
	public boolean trace_useragent_enabled = true;

	public boolean dbc_dup_event_enabled = false;
	public boolean dbc_dup_event_fullstack_enabled = false;

	public boolean profile_from_stack_enabled = false;

	public boolean trace_cpu_endpoint_enabled = true;
	public boolean trace_cpu_step_enabled = true;
	public boolean trace_malloc_endpoint_enabled = false;
	public boolean trace_malloc_step_enabled = false;

	public int profile_sql_param_length = 40;
	public boolean sql_param_sample_enabled = false;
	public String profile_sql_param_encoding = "";
	/**
	 * 4 when both a parameter encoding and profile_sql_param_dump_enabled are set, 3 for encoding
	 * only, 2 for dump only, and 1 for neither.
	 */
	public int _sql_param_dump_mode = 0;

	public StringLinkedSet dbpool_ignore_method = new StringLinkedSet();

	public IntSet biz_exceptions = new IntSet();
	/**
	 * True when biz_exceptions holds at least one entry after apply.
	 */
	public boolean _enable_biz_exceptions = false;

	/**
	 * apply empties this map on every run.
	 */
	public IntIntLinkedMap ignoreExceptionMap = new IntIntLinkedMap().setMax(1000);
	public IntSet ignore_exceptions = new IntSet();
	public StrMatch ignore_exception_pattern = null;
	/**
	 * True when ignore_exceptions is non-empty or an ignore_exception_pattern is given.
	 */
	public boolean _enable_ignore_exceptions = false;

	public int stacklog_socket_port = 0;

	public boolean jmx_threadpool_enabled = false;
	public String jmx_threadpool_objectname = "Catalina:type=Executor,*";
	public String jmx_threadpool_atter_activecount = "activeCount";
	public String jmx_threadpool_atter_queuesize = "queueSize";
	public boolean jmx_threadpool_detail_enabled = true;

	public boolean active_stack_perfx_enabled = false;
	public boolean auto_thread_kill_enabled = false;
	public int auto_thread_kill_elapsed = 0;
	public boolean auto_thread_kill_warning_enabled = true;
	public int auto_thread_kill_event_interval = 1000;
	/**
	 * HashUtil hashes of the trimmed tokens. A token whose hash is 0 is skipped.
	 */
	public IntSet auto_thread_kill_domain = new IntSet();

	/**
	 * apply defaults this to play2_max_active_time (one hour unless set) when PLAY2_ENABLED holds,
	 * and to 0 otherwise.
	 */
	public long tx_active_timeout = 0;
	public long long_active_alert_limit = 0;
	public long long_active_alert_interval = 30000;
	public IntSet ignore_long_active = new IntSet();

	public boolean heapdump_enabled = false;
	public String http_request_encoding = null;
	public boolean _has_request_encoding = false;

	public boolean tx_caller_meter_enabled = true;
	public boolean sql_dbc_meter_enabled = true;
	public boolean httpc_host_meter_enabled = true;
	public boolean actx_meter_enabled = true;
	public boolean actx_slice_meter_enabled = true;
	public boolean too_many_actx_alert_enabled = false;
	public int too_many_actx_alert_silent_time = 30000;
	public int too_many_actx_alert_count = 50;
	public int too_many_actx_alert_msg_url_count = 5;
	public int too_many_actx_alert_over_time = 30000;
	public boolean tx_caller_meter_pkind_enabled = true;
	public boolean actx_meter_pkind_enabled = true;

	public boolean profile_exception_stack = false;
	public boolean jdbc_edb_multi_url_enabled = false;

	public boolean confbase_enabled = false;
	public String confbase_id = "";
	public String confbase_host = "";
	public int confbase_port = 6800;

	public String master_agent_host = "valvadex-master-agent";
	public int master_agent_port = 6600;

	public boolean bizmon_enabled = false;
	public boolean trace_socket_timeout_enabled = false;

	public boolean log_overflow_enabled = true;
	public long boot_wait_time = 20000;
	public long was_init_wait_time = 30000;

	public boolean actx_origin_url_enabled = false;
	public boolean profile_origin_url_enabled = true;

	public boolean profile_origin_httpc_enabled = true;

	public boolean profile_concern_error_enabled = false;
	public boolean view_class_detail_enabled = false;

	public int http_query_max_length = 256;
	public boolean active_http_query_enabled = true;
	public int sql_param_max = 128;
	public String sql_param_separator = ",";
	public int sql_dbc_hash_max = 1001;

	public boolean profile_filebody_enabled = false;
	public String profile_filebody_postfix = ".json";
	public int profile_filebody_length = 100;

	public long boot_scan_wait_time = 180000;
	public int trace_attach_link_max = 1000;


	public boolean agent_env_jvm_enabled = true;
	public boolean agent_env_system_enabled = true;
	public StringSet agent_env_ignore_keys = new StringSet();

	public boolean exception_alert_enabled = false;
	/**
	 * These two start as copies of exception_alert_enabled at construction, so they are false.
	 * apply rederives them with the freshly read exception_alert_enabled as their default.
	 */
	public boolean exception_alert_httpc_enabled = exception_alert_enabled;
	public boolean exception_alert_service_enabled = exception_alert_enabled;
	public boolean exception_alert_jdbc_enabled = false;
	public boolean exception_alert_jdbc_sql_enabled = false;
	public boolean exception_alert_jdbc_stack_enabled = false;
	public int exception_alert_buffer_size = 5;
	public int exception_alert_stack_size = 50;
	public long exception_alert_silent_time = 5*60*1000;
	public boolean exception_alert_status_error_enabled = false;

	public String custom_task_jarfile = null;
	public boolean custom_task_enabled = true;

	public boolean timecheck_print_enabled = true;
	public boolean service_metrics_spike_enabled = false;
	
	/**
	 * Starts at -1, which differs from any File.lastModified result, including 0 for a missing
	 * file. The first reload therefore always loads and applies.
	 */
	private long last_load_time = -1;
	/**
	 * Paired with last_load_time. A change in BaseConfig.filetime alone is enough to trigger a
	 * reload.
	 */
	private long last_base_time = 0;
	/**
	 * reload replaces this with a new Properties object each time. Every getter reads whichever
	 * table is current.
	 */
	public Properties property = new Properties();
	private boolean running = true;

	/**
	 * Sleeps five seconds before each reload, so the first load happens about five seconds after
	 * start. Any Throwable from reload is dropped so the loop keeps running.
	 */
	public void run() {
		while (running) {
			ThreadUtil.sleep(5000);
			try {
				reload();
			} catch (Throwable t) {
			}
		}
	}

	File propFile = null;
	String home = ".";

	/**
	 * If neither home property is set, home stays "." and the result is valvadex.conf, or bsm.conf
	 * in BSM mode, in the working directory, rebuilt on each call. The config name is trimmed, so
	 * " my.conf " becomes my.conf.
	 */
	public File getPropertyFile() {
		// The path is recomputed while home is still ".", so a valvadex.home or bsm.home property
		// set later is picked up.
		if (propFile == null || "." .equals(home) ) {
			if (MODE_BSM) {
				// bsm.home takes precedence and valvadex.home is the fallback. The file name comes
				// from bsm.config, defaulting to bsm.conf.
				if (System.getProperty("bsm.home") == null)
					home = System.getProperty("valvadex.home", ".");
				else
					home = System.getProperty("bsm.home", ".");
				String s = System.getProperty("bsm.config", "bsm.conf");
				propFile = new File(home, s.trim());
			} else {
				home = System.getProperty("valvadex.home", ".");
				String s = System.getProperty("valvadex.config", "valvadex.conf");
				propFile = new File(home, s.trim());
			}
		}
		return propFile;
	}

	/**
	 * Synchronized, so the timer thread and direct callers never run apply at the same time. It
	 * returns false when neither timestamp changed. An unreadable file gives an empty table, so
	 * every key falls back to its default or to what BaseConfig supplies.
	 */
	public synchronized boolean reload() {
		File file = getPropertyFile();
		if (file.lastModified() == last_load_time && BaseConfig.filetime == last_base_time) {
			return false;
		}
		// Both timestamps are recorded before reading. A read that fails is not retried until the
		// file or the base config changes again.
		last_load_time = file.lastModified();
		last_base_time = BaseConfig.filetime;
		Properties temp = new Properties();
		if (file.canRead()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				temp.load(in);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				FileUtil.close(in);
			}
		}
		// When BaseConfig holds properties, BaseConfig.create combines them with the file's table
		// first. In both branches the output of replaceSysProp becomes the table that all getters
		// read.
		if (BaseConfig.property == null) {
			property = ConfigValueUtil.replaceSysProp(temp);
		} else {
			temp = BaseConfig.create(temp);
			property = ConfigValueUtil.replaceSysProp(temp);
		}
		apply();

		// Placed after apply, so the client thread starts as soon as a reload turns
		// confbase_enabled on.
		if (confbase_enabled) {
			ConfBaseClientThread.getInstance();
		}

		// Runs last, after every field and every Conf class has been updated.
		ConfObserver.run();

		return true;
	}

	/**
	 * Once a load sets shutdown, every later apply returns at once. Settings freeze for this
	 * instance, and removing the shutdown key no longer has any effect. An early return also
	 * leaves CONFIG_INITED as it was.
	 */
	private void apply() {

		if (shutdown) {
			return;
		}

		this.shutdown = getBoolean("shutdown", false);

		// shutdown wins over enabled. The key "enabled" takes precedence, and "valvadex.enabled" is
		// used only when "enabled" is absent.
		enabled = !shutdown && getBoolean("enabled", getBoolean("valvadex.enabled", true));

		// accesskey wins and license is the fallback. The value is null when neither key exists.
		license = getValue("accesskey", getValue("license"));

		license_hash64 = license == null ? 0 : HashUtil.hash64(license);

		transaction_enabled = enabled && getBoolean("transaction_enabled", true);
		sql_enabled = enabled && getBoolean("sql_enabled", true);
		jdbc_url_enabled = getBoolean("jdbc_url_enabled", true);
		httpc_enabled = enabled && getBoolean("httpc_enabled", true);
		profile_enabled = enabled && getBoolean("profile_enabled", true);

		remote_enabled = enabled && getBoolean("remote_enabled", true);
		counter_enabled = enabled && getBoolean("counter_enabled", true);

		active_stack_enabled = getBoolean("active_stack_enabled", true);
		active_stack_zip_enabled = getBoolean("active_stack_zip_enabled", false);
		async_stack_enabled = getBoolean("async_stack_enabled", false);
		active_stack_second = getInt("active_stack_second", 10);
		active_stack_count = getInt("active_stack_count", 50);
		// Example: with active_stack_count=80 and no auto key, this becomes false. With neither
		// key present it is true.
		auto_active_stack_count = getBoolean("auto_active_stack_count", hasNotKey( "active_stack_count"));

		active_stack_thread_name_enabled = getBoolean("active_stack_thread_name_enabled", false);

		cypher_level = getInt("cypher_level", 128);
		// Integer division rounds down: 200 becomes 128, 100 becomes 0, and 256 stays 256.
		cypher_level = (cypher_level / 128) * 128;

		try {
			// OKIND_NAME comes from valvadex.okind first, then the OKIND environment variable, then
			// the POD_NAME prefix. An empty name gives OKIND 0.
			OKIND_NAME = getValue("valvadex.okind", ENV_OKIND!=null?ENV_OKIND:cutOut(POD_NAME, "-"));
			OKIND = StringUtil.isEmpty(OKIND_NAME) ? 0 : HashUtil.hash(OKIND_NAME);

			ONODE_NAME = getValue("valvadex.onode");
			// Node name falls back from valvadex.onode to NODE_NAME and then NODE_IP. Errors here
			// are swallowed, leaving earlier values in place.
			if (ONODE_NAME == null) ONODE_NAME = System.getenv("NODE_NAME");
			if (ONODE_NAME == null) ONODE_NAME = System.getenv("NODE_IP");

			ONODE = StringUtil.isEmpty(ONODE_NAME) ? 0 : HashUtil.hash(ONODE_NAME);
		} catch (Throwable t) {
		}
		// Defaults to true when a pod name was found in the environment. VALVADEX_MICRO_ENABLED
		// then defaults to this value.
		boolean kube = getBoolean("valvadex.kubernetes.enabled", POD_NAME!=null);
		VALVADEX_MICRO_ENABLED =  getBoolean("valvadex.micro.enabled", kube);

		trace_transaction_name_header_key = getValue("trace_transaction_name_header_key", null);
		trace_transaction_name_key = getValue("trace_transaction_name_key");
		_has_transaction_name_key = StringUtil.isNotEmpty(trace_transaction_name_header_key)
				|| StringUtil.isNotEmpty(trace_transaction_name_key);

		web_static_content_extensions = getValue("web_static_content_extensions", DEFAULT_WEB_STATIC_CONTENT_EXTENSIONS);

		trace_auto_transaction_enabled = getBoolean("trace_auto_transaction_enabled", false);
		trace_auto_transaction_backstack_enabled = getBoolean("trace_auto_transaction_backstack_enabled", true);

		trace_background_socket_enabled = getBoolean("trace_background_socket_enabled", true);

		trace_error_callstack_depth = getInt("trace_error_callstack_depth", 50);

		trace_active_callstack_depth = getInt("trace_active_callstack_depth", 50);
		trace_active_transaction_yellow_time = getInt("trace_active_transaction_yellow_time", 3000);
		trace_active_transaction_red_time = getInt("trace_active_transaction_red_time", 8000);

		trace_sql_wrapper_enabled = getBoolean("trace_sql_wrapper_enabled", false);
		// The dbc wrap switch has no key of its own. It follows either of these two keys.
		trace_dbc_wrap_enabled = trace_sql_wrapper_enabled || getBoolean("trace_dbc_leak_enabled", false);
		trace_dbc_wrap_notx_enabled = getBoolean("trace_dbc_wrap_notx_enabled", false);
		trace_dbc_leak_txid_enabled = getBoolean("trace_dbc_leak_txid_enabled", false);
		trace_dbc_leak_fullstack_enabled = getBoolean("trace_dbc_leak_fullstack_enabled", false);
		trace_dbc_leak_fullstack_log_enabled = getBoolean("trace_dbc_leak_fullstack_log_enabled", true);

		trace_dbc_stmt_getcon_enabled = getBoolean("trace_dbc_stmt_getcon_enabled", false);

		wrapper_rs_enabled = getBoolean("wrapper_rs_enabled", true);
		wrapper_stmt_enabled = getBoolean("wrapper_stmt_enabled", true);
		wrapper_pstmt_enabled = getBoolean("wrapper_pstmt_enabled", true);
		wrapper_cstmt_enabled = getBoolean("wrapper_cstmt_enabled", true);
		httpc_hostport_enabled = getBoolean("httpc_hostport_enabled", false);

		trace_httpc_normalize_urls = getValue("trace_httpc_normalize_urls", "");
		trace_httpc_trim_enabled = getBoolean("trace_httpc_trim_enabled", false);
		trace_httpc_normalize_enabled = getBoolean("trace_httpc_normalize_enabled", true);
		trace_httpc_normalize_prefix = getStringSet("trace_httpc_normalize_prefix", "", ",").getArray();

		trace_normalize_urls = getValue("trace_normalize_urls", "");
		trace_normalize_prefix = getStringSet("trace_normalize_prefix", "", ",").getArray();

		trace_normalize_enabled = getBoolean("trace_normalize_enabled", true);
		// When the Play 2 property is set, automatic URL normalization defaults to off.
		trace_auto_normalize_enabled = getBoolean("trace_auto_normalize_enabled", !PLAY2_ENABLED);
		trace_sql_normalize_enabled = getBoolean("trace_sql_normalize_enabled",true);
		trace_normalize_urls_reset = getInt("trace_normalize_urls_reset", 0);

		trace_auto_normalize_base_context = StringUtil.trimEmpty(getValue("trace_auto_normalize_base_context", ""));
		if (trace_auto_normalize_base_context.length() > 1) {
			_is_trace_auto_normalize_base_context = true;
		} else {
			_is_trace_auto_normalize_base_context = false;
		}
		trace_component_enabled = getBoolean("trace_component_enabled", true);
		trace_component_reset = getInt("trace_component_reset", 0);

		// Rebuilt from scratch each time, so URLs removed from the file stop being ignored.
		trace_ignore_url_set = toHashSet("trace_ignore_url_set", "");

		trace_ignore_url_prefix = getValue("trace_ignore_url_prefix", "");
		_is_trace_ignore_url_prefix = StringUtil.isNotEmpty(trace_ignore_url_prefix);

		object_name = getValue("object_name");

		StringLinkedSet set = null;
		if (MODE_BSM) {
			// Both branches trim the host tokens and drop empty ones. BSM mode reads
			// bsm.server.host and bsm.server.port instead of the valvadex keys.
			set = getStringSet("bsm.server.host", "127.0.0.1", "/:,");
			valvadex_server_port = getInt("bsm.server.port", 6600);
		} else {

			set = toStringSet(getValue("valvadex.server.host", "127.0.0.1"), "/:,");
			valvadex_server_port = getInt("valvadex.server.port", 6600);
		}
		if (set == null || set.size() == 0) {
			valvadex_server_host = new String[] { "127.0.0.1" };
		} else {
			valvadex_server_host = set.getArray();
		}

		// The default here is 3000, so the field initializer of 5000 holds only until the first
		// apply and is what getKeyValueInfo reports as the default.
		tcp_connection_timeout = getInt("tcp_connection_timeout", 3000);
		tcp_so_timeout = getInt("tcp_so_timeout", 30 * 1000);
		auto_oname_so_timeout = getInt("auto_oname_so_timeout", 8000);

		time_sync_enabled = getBoolean("time_sync_enabled", true);
		time_sync_interval_ms = getLong("time_sync_interval_ms", 3600 * 1000L);

		net_send_max_bytes = getInt("net_send_max_bytes", 5 * 1024 * 1024);

		net_send_queue1_size = getInt("net_send_queue1_size", 128);

		net_send_queue2_size = getInt("net_send_queue2_size", 256);

		if (net_send_queue1_size < 10) {
			net_send_queue1_size = 10;
		}
		if (net_send_queue2_size < 10) {
			net_send_queue2_size = 10;
		}

		profile_http_header_enabled = getBoolean("profile_http_header_enabled", false);
		profile_http_header_ignore_keys = new StringSet(StringUtil
				.tokenizer(getValue("profile_http_header_ignore_keys", DEFAULT_IGNORE_HEADER), ","));
		profile_http_parameter_enabled = getBoolean("profile_http_parameter_enabled", false);
		// Without a key list it stays null: every parameter is dumped.
		String paramKeys = getValue("profile_http_parameter_keys");
		profile_http_parameter_keys = StringUtil.isEmpty(paramKeys) ? null : StringUtil.tokenizer(paramKeys, ",");

		profile_http_parameter_url_prefix = getValue("profile_http_parameter_url_prefix", "/");
		profile_http_header_url_prefix = getValue("profile_http_header_url_prefix", "/");

		profile_connection_open_enabled = getBoolean("profile_connection_open_enabled", true);

		profile_sql_param_enabled = getBoolean("profile_sql_param_enabled", false);
		sql_param_sample_enabled = getBoolean("sql_param_sample_enabled", false);
		profile_sql_resource_enabled = getBoolean("profile_sql_resource_enabled", false);
		profile_method_resource_enabled = getBoolean("profile_method_resource_enabled", false);
		profile_httpc_resource_enabled = getBoolean("profile_httpc_resource_enabled", false);

		profile_custom_leak_enabled = getBoolean("profile_custom_leak_enabled", true);

		// Unrecognized names map to whatever ServiceNameMode.getMode returns, with "full" as the
		// default text.
		service_name_mode = ServiceNameMode.getMode(getValue("service_name_mode", "full"));
		// index mode
		if (service_name_mode == 4) {
			// A negative index becomes 0.
			service_name_index = Math.max(0, getInt("service_name_index", 0));
		}

		profile_step_normal_count = getInt("profile_step_normal_count", 1000);
		profile_step_heavy_count = getInt("profile_step_heavy_count", 1020);
		profile_step_max_count = getInt("profile_step_max_count", 1024);
		profile_step_heavy_time = getInt("profile_step_heavy_time", 100);
		// Example: normal 2000, heavy 1500 and max 1024 give heavy 1024, then normal 1024. The
		// heavy clamp runs first so that normal is compared against the already clamped heavy.
		if (profile_step_heavy_count > profile_step_max_count) {
			profile_step_heavy_count = profile_step_max_count;
		}
		if (profile_step_normal_count > profile_step_heavy_count) {
			profile_step_normal_count = profile_step_heavy_count;
		}

		// Example: profile_basetime=700 gives auto false (its default is false because the key
		// exists) and basetime 700. The value abc gives auto false and basetime 500. A missing key
		// or "AUTO" gives auto true and leaves basetime alone.
		if ("auto".equalsIgnoreCase(getValue("profile_basetime", "auto"))) {
			auto_profile_basetime = true;
		} else {
			auto_profile_basetime = getBoolean("auto_profile_basetime", hasNotKey("profile_basetime"));
			profile_basetime = getInt("profile_basetime", DEFAULT_PROFILE_BASETIME);
		}

		trace_http_client_ip_header_key = getValue("trace_http_client_ip_header_key", "x-forwarded-for");
		has_client_ip_header_key = StringUtil.isNotEmpty(trace_http_client_ip_header_key);

		// A zero or negative limit is stored as Integer.MAX_VALUE, while tx_time_max below keeps 0
		// as given.
		profile_error_jdbc_fetch_max = getIntMustUpZero("profile_error_jdbc_fetch_max", 10000);
		profile_error_sql_time_max = getIntMustUpZero("profile_error_sql_time_max", 30000);
		profile_error_httpc_time_max = getIntMustUpZero("profile_error_httpc_time_max", 10000);
		profile_error_tx_time_max = getInt("profile_error_tx_time_max", 0);
		profile_error_step_enabled = getBoolean("profile_error_step_enabled", false);

		thread_dump_enabled = getBoolean("thread_dump_enabled", false);
		thread_dump_interval = getLong("thread_dump_interval", 3600 * 1000L);
		thread_dump_cpu = getInt("thread_dump_cpu", -1);
		thread_dump_actx = getInt("thread_dump_actx", 300);

		// Rounds down to a multiple of 5000. 12000 becomes 10000, and 3000 becomes 0, which the
		// next check resets to 5000.
		_counter_interval = getInt("_counter_interval", 5000) / 5000 * 5000; // 모듈레이션 5초 !
		if (_counter_interval <= 0) {
			_counter_interval = 5 * 1000;
		}

		encrypt_level = getInt("encrypt_level", 2);
		boot_redefine_size = getInt("boot_redefine_size", 100);
		// Must come after web_static_content_extensions is read above, because it parses that
		// field.
		setStaticContents();

		counter_netstat_enabled = getBoolean("counter_netstat_enabled", false);
		counter_procfd_enabled = getBoolean("counter_procfd_enabled", true);

		_profile_prepare_sql = getBoolean("_profile_prepare_sql", false);
		profile_dbc_close = getBoolean("profile_dbc_close", false);
		try {
			// An emptied list sets its hash to 0, which turns its positions off.
			this.profile_position_httpc = getStringSet("profile_position_httpc", "", ",").getArray();
			if (profile_position_httpc.length > 0) {
				// The hash covers the whole trimmed key value rather than the token array, so any
				// textual change to the value yields a new input to the hash.
				_profile_position_httpc_hash = HashUtil.hash(getValue("profile_position_httpc", ""));
			} else {
				_profile_position_httpc_hash = 0;
			}

			this.profile_position_sql = getStringSet("profile_position_sql", "", ",").getArray();
			if (profile_position_sql.length > 0) {
				_profile_position_sql_hash = HashUtil.hash(getValue("profile_position_sql", ""));
			} else {
				_profile_position_sql_hash = 0;
			}

			this.profile_position_method = getStringSet("profile_position_method", "", ",").getArray();
			if (profile_position_method.length > 0) {
				_profile_position_method_hash = HashUtil.hash(getValue("profile_position_method", ""));
			} else {
				_profile_position_method_hash = 0;
			}

		} catch (Throwable t) {
		}
		profile_position_depth = getInt("profile_position_depth", 50);
		detect_deadlock_enabled = getBoolean("detect_deadlock_enabled", false);
		text_reset = getInt("text_reset", 0);
		text_queue_size = getInt("text_queue_size", 200);
		text_zip_enabled = getBoolean("text_zip_enabled", false);
		plugin_reload_interval = getInt("plugin_reload_interval", 20000);
		// Intervals below 3000 ms are raised to 3000.
		if (plugin_reload_interval < 3000)
			plugin_reload_interval = 3000;
		plugin_access_jarfiles = getBoolean("plugin_access_jarfiles", false);
		auto_oname_enabled = getBoolean("auto_oname_enabled", false);
		auto_oname_prefix = getValue("auto_oname_prefix", "agent");
		// The field is fed by the key auto_oname_ver, not by a key of its own name.
		auto_oname_reset = getInt("auto_oname_ver", 0);
		valvadex_name_reset = getInt("valvadex_name_reset", 0);

		error_snap_enabled = getBoolean("error_snap_enabled", true);
		transaction_status_error_enable = getBoolean("transaction_status_error_enable", true);
		String mode = getValue("transaction_status_mode", "");

		if ("info".equalsIgnoreCase(mode) || "2".equals(mode)) {
			transaction_status_error_mode = 2;
		} else {
			transaction_status_error_mode = 1;
		}
		status_ignore = getIntSet("status_ignore", "", ",");
		// The current map is passed in. An empty value clears it in place, and a parse failure
		// returns it unchanged.
		status_ignore_set = load_status_ignore_set("status_ignore_set", status_ignore_set);
		status_alert_ignore = getIntSet("status_alert_ignore", "", ",");
		status_alert_ignore_set = load_status_ignore_set("status_alert_ignore_set", status_alert_ignore_set);

		httpc_status_error_enable = getBoolean("httpc_status_error_enable", true);
		String mode2 = getValue("httpc_status_mode", "");
		// As in transaction_status_mode above, "info" in any letter case or "2" gives mode 2.
		if ("info".equalsIgnoreCase(mode2) || "2".equals(mode2)) {
			httpc_status_error_mode = 2;
		} else {
			httpc_status_error_mode = 1;
		}
		httpc_status_ignore = getIntSet("httpc_status_ignore", "", ",");
		httpc_status_alert_ignore = getIntSet("httpc_status_alert_ignore", "", ",");
		httpc_status_url_ignore_set = load_status_ignore_set("httpc_status_url_ignore_set", httpc_status_url_ignore_set);
		_has_httpc_status_url_ignore_set = httpc_status_url_ignore_set.size() > 0;
		httpc_status_url_alert_ignore_set = load_status_ignore_set("httpc_status_url_alert_ignore_set", httpc_status_url_alert_ignore_set);
		_has_httpc_status_url_alert_ignore_set = httpc_status_url_alert_ignore_set.size() > 0;
		httpc_status_host_ignore_set = load_status_ignore_set("httpc_status_host_ignore_set", httpc_status_host_ignore_set);
		_has_httpc_status_host_ignore_set = httpc_status_host_ignore_set.size() > 0;

		// The raw text is kept alongside the StrMatch array parsed from the same key.
		async_thread_match = getValue("async_thread_match", "");
		_async_thread_match_set = getStrMatchArray("async_thread_match", "", ",");
		// Unlike getStringSet, these sets hash the trimmed tokens with String.hashCode.
		async_thread_parking_class = getStringHashCodeSet("async_thread_parking_class", "sun.misc.Unsafe", ",");
		async_thread_parking_method = getStringHashCodeSet("async_thread_parking_method", "park", ",");

		profile_update_count = getBoolean("profile_update_count", false);
		// pstmt attach default : true
		attach_pstmt_enabled = getBoolean("attach_pstmt_enabled", true);
		cache_pstmt_size = getInt("cache_pstmt_size", 500);

		_enable_boot_scan = getBoolean("_enable_boot_scan", true);
		_enable_boot_file = getBoolean("_enable_boot_file", true);

		recursive_max = getInt("recursive_max", 1000000);
		recursive_event_interval = getLong("recursive_event_interval", 30000);

		heap_event_percent = getInt("heap_event_percent", 90);
		heap_event_duration = getInt("heap_event_duration", 30000);
		heap_event_interval = getLong("heap_event_interval", 300000);
		heap_event_enabled = getBoolean("heap_event_enabled", false);
		heap_event_action = getValue("heap_event_action", "");

		dbc_dup_event_enabled = getBoolean("dbc_dup_event_enabled", false);
		dbc_dup_event_fullstack_enabled = getBoolean("dbc_dup_event_fullstack_enabled", false);

		exception_enabled = getBoolean("exception.enabled", false);
		exception_status_code_enable = getBoolean("exception_status_code_enable", false);

		trace_useragent_enabled = getBoolean("trace_useragent_enabled", true);
		trace_referer_enabled = getBoolean("trace_referer_enabled", false);
		profile_from_stack_enabled = getBoolean("profile_from_stack_enabled", false);

		dbpool_ignore_method = getStringSet("dbpool_ignore_method", "", ",");

		// These overrides come after the keys are read, so in BSM mode the file cannot turn these
		// features back on.
		if (MODE_BSM) {
			_enable_boot_file = false;
			active_stack_enabled = false;
			async_stack_enabled = false;
			trace_referer_enabled = true;
		}

		circular_profile_enabled = getBoolean("circular_profile_enabled", false);
		if (circular_profile_enabled) {
			_profile_collecting_mode = 2;
		} else {
			_profile_collecting_mode = 1;
		}

		boolean trace_cpu_enabled = getBoolean("trace_cpu_enabled", true);
		// The step flag requires the endpoint flag. With only trace_cpu_enabled=false set, both
		// become false even though the step key defaults to true.
		this.trace_cpu_endpoint_enabled = getBoolean("trace_cpu_endpoint_enabled", trace_cpu_enabled);
		this.trace_cpu_step_enabled = getBoolean("trace_cpu_step_enabled", true) && this.trace_cpu_endpoint_enabled;

		boolean trace_malloc_enabled = getBoolean("trace_malloc_enabled", false);

		this.trace_malloc_endpoint_enabled = getBoolean("trace_malloc_endpoint_enabled", trace_malloc_enabled);
		// Same rule as for cpu: step tracing of malloc is off whenever endpoint tracing is off.
		this.trace_malloc_step_enabled = getBoolean("trace_malloc_step_enabled", false)
				&& this.trace_malloc_endpoint_enabled;

		profile_sql_param_length = getInt("profile_sql_param_length", 40);
		this.profile_sql_param_encoding = getValue("profile_sql_param_encoding", "");

		boolean b1 = StringUtil.isNotEmpty(profile_sql_param_encoding);
		boolean b2 = getBoolean("profile_sql_param_dump_enabled", false);

		if (b1 && b2) {
			_sql_param_dump_mode = 4;
		} else if (b1) {
			_sql_param_dump_mode = 3;
		} else if (b2) {
			_sql_param_dump_mode = 2;
		} else {
			_sql_param_dump_mode = 1;
		}

		// Holds String.hashCode of each trimmed token, so matching must use the same hash.
		biz_exceptions = getStringHashCodeSet("biz_exceptions", "", ",");
		_enable_biz_exceptions = biz_exceptions != null && biz_exceptions.size() > 0;

		ignore_exceptions = getStringHashCodeSet("ignore_exceptions", "", ",");
		_enable_ignore_exceptions = ignore_exceptions != null && ignore_exceptions.size() > 0;

		String ignExPtr = getValue("ignore_exception_pattern");
		ignore_exception_pattern = StringUtil.isNotEmpty(ignExPtr) ? new StrMatch(ignExPtr) : null;
		// A non-empty pattern alone is enough to enable exception ignoring, even with an empty
		// ignore list.
		_enable_ignore_exceptions = _enable_ignore_exceptions || StringUtil.isNotEmpty(ignExPtr) ;

		this.ignoreExceptionMap.clear();

		this.stacklog_socket_port = getInt("stacklog_socket_port", 0);

		// jmx threadpool info
		this.jmx_threadpool_enabled = getBoolean("jmx_threadpool_enabled", false);
		this.jmx_threadpool_objectname = getValue("jmx_threadpool_objectname", "Catalina:type=Executor,*");
		// An emptied object name turns the JMX thread pool reading off regardless of its enabled
		// key.
		if (StringUtil.isEmpty(this.jmx_threadpool_objectname)) {
			this.jmx_threadpool_enabled = false;
		}
		this.jmx_threadpool_atter_activecount = getValue("jmx_threadpool_atter_activecount", "activeCount");
		this.jmx_threadpool_atter_queuesize = getValue("jmx_threadpool_atter_queuesize", "queueSize");
		this.jmx_threadpool_detail_enabled = getBoolean("jmx_threadpool_detail_enabled", true);

		// active stack + perfx
		this.active_stack_perfx_enabled = getBoolean("active_stack_perfx_enabled",
				getBoolean("active_stack_prefx_enabled", false));

		// auto thread kill
		this.auto_thread_kill_enabled = getBoolean("auto_thread_kill_enabled", false);
		this.auto_thread_kill_elapsed = getInt("auto_thread_kill_elapsed", 0);
		this.auto_thread_kill_warning_enabled = getBoolean("auto_thread_kill_warning_enabled", true);
		this.auto_thread_kill_event_interval = getInt("auto_thread_kill_event_interval", 1000);
		this.auto_thread_kill_domain = getStringHashSet("auto_thread_kill_domain", "", ",");

		long play2_max_active_time = getLong("play2_max_active_time", 3600000L);
		// An explicit tx_active_timeout overrides the Play 2 value. Without it, non-Play setups
		// get 0.
		this.tx_active_timeout = getLong("tx_active_timeout", PLAY2_ENABLED ? play2_max_active_time : 0);
		this.long_active_alert_limit = getLong("long_active_alert_limit", 0);
		this.long_active_alert_interval = getLong("long_active_alert_interval", 30000);
		this.ignore_long_active = getStringHashSet("ignore_long_active", "", ",");

		this.heapdump_enabled = getBoolean("heapdump_enabled", false);
		this.http_request_encoding = getValue("http_request_encoding");
		this._has_request_encoding = StringUtil.isNotEmpty(http_request_encoding);
		this.sql_dbc_meter_enabled = getBoolean("sql_dbc_meter_enabled", true);
		this.httpc_host_meter_enabled = getBoolean("httpc_host_meter_enabled", true);

		this.tx_caller_meter_enabled = getBoolean("tx_caller_meter_enabled", true);
		this.actx_meter_enabled = getBoolean("actx_meter_enabled", true);
		this.actx_slice_meter_enabled = getBoolean("actx_slice_meter_enabled", true);
		this.too_many_actx_alert_enabled = getBoolean("too_many_actx_alert_enabled", false);
		this.too_many_actx_alert_silent_time = getInt("too_many_actx_alert_silent_time", 30000);
		this.too_many_actx_alert_count = getInt("too_many_actx_alert_count", 50);
		// The alert count is kept at 1 or more.
		if (too_many_actx_alert_count < 1)
			too_many_actx_alert_count = 1;
		this.too_many_actx_alert_msg_url_count = getInt("too_many_actx_alert_msg_url_count", 5);
		this.too_many_actx_alert_over_time = getInt("too_many_actx_alert_over_time", 30000);

		this.tx_caller_meter_pkind_enabled = getBoolean("tx_caller_meter_pkind_enabled", true);
		// With no key of its own, the actx pkind flag follows the tx caller pkind flag.
		this.actx_meter_pkind_enabled = getBoolean("actx_meter_pkind_enabled", tx_caller_meter_pkind_enabled);

		this.profile_exception_stack = getBoolean("profile_exception_stack", false);
		// With no key of its own, method error stacks follow profile_exception_stack.
		this.profile_method_error_stack = getBoolean("profile_method_error_stack", profile_exception_stack);
		this.profile_method_error_depth = getInt("profile_method_error_depth", 50);

		this.jdbc_edb_multi_url_enabled = getBoolean("jdbc_edb_multi_url_enabled", false);
		this.confbase_enabled = getBoolean("confbase_enabled", false);
		this.confbase_id = getValue("confbase_id", "");
		this.confbase_host = getValue("confbase_host", "");
		this.confbase_port = getInt("confbase_port", 6800);
		// The default here differs from the field initializer, so the initializer holds only
		// before the first apply.
		this.master_agent_host = getValue("master_agent_host", "valvadex-master-agent.valvadex-monitoring");
		this.master_agent_port = getInt("master_agent_port", 6600);

		this.bizmon_enabled = getBoolean("bizmon_enabled", false);

		this.trace_socket_timeout_enabled = getBoolean("trace_socket_timeout_enabled", false);
		this.log_overflow_enabled = getBoolean("log_overflow_enabled", true);
		// Both wait times are long fields but are read with getInt, so a value beyond int range
		// fails to parse and falls back to the default.
		this.boot_wait_time = getInt("boot_wait_time", 20000);
		this.was_init_wait_time = getInt("was_init_wait_time", 30000);

		this.profile_origin_url_enabled = getBoolean("profile_origin_url_enabled", true);
		this.actx_origin_url_enabled = getBoolean("actx_origin_url_enabled", false);

		this.profile_concern_error_enabled = getBoolean("profile_concern_error_enabled", false);
		this.view_class_detail_enabled = getBoolean("view_class_detail_enabled", false);
		this.http_query_max_length = getInt("http_query_max_length", 256);
		this.active_http_query_enabled = getBoolean("active_http_query_enabled", true);

		this.sql_param_max = getInt("sql_param_max", 128);
		this.sql_param_separator = getValue("sql_param_separator", ",");

		this.profile_filebody_enabled = getBoolean("profile_filebody_enabled", false);
		this.profile_filebody_postfix = getValue("profile_filebody_postfix", ".json");
		this.profile_filebody_length = getInt("profile_filebody_length", 100);

		this.boot_scan_wait_time = getLong("boot_scan_wait_time", 180000);
		// Not configurable. Each apply resets it to 1000.
		this.trace_attach_link_max = 1000;
		this.sql_dbc_hash_max = getInt("sql_dbc_hash_max", 1001);


		this.agent_env_jvm_enabled = getBoolean("agent_env_jvm_enabled", true);
		this.agent_env_system_enabled = getBoolean("agent_env_system_enabled", true);
		// The value is lowercased before splitting, so the stored keys are all lowercase.
		this.agent_env_ignore_keys = new StringSet(StringUtil.tokenizer(getValue("agent_env_ignore_keys","").toLowerCase(), ","));

		this.profile_origin_httpc_enabled = getBoolean("profile_origin_httpc_enabled", true);

		this.exception_alert_enabled = getBoolean("exception_alert_enabled", false);
		this.exception_alert_service_enabled = getBoolean("exception_alert_service_enabled", exception_alert_enabled);
		this.exception_alert_httpc_enabled = getBoolean("exception_alert_httpc_enabled", exception_alert_enabled);
		this.exception_alert_jdbc_enabled = getBoolean("exception_alert_jdbc_enabled", false);
		this.exception_alert_jdbc_sql_enabled = getBoolean("exception_alert_jdbc_sql_enabled", false);
		this.exception_alert_jdbc_stack_enabled = getBoolean("exception_alert_jdbc_stack_enabled", false);
		this.exception_alert_buffer_size = getInt("exception_alert_buffer_size", 5);
		this.exception_alert_stack_size = getInt("exception_alert_stack_size", 50);
		this.exception_alert_silent_time = getLong("exception_alert_silent_time", 5*60*1000);
		// status_error_alert_enabled supplies the default, and
		// exception_alert_status_error_enabled overrides it when present.
		this.exception_alert_status_error_enabled = getBoolean("status_error_alert_enabled", false);
		this.exception_alert_status_error_enabled = getBoolean("exception_alert_status_error_enabled", exception_alert_status_error_enabled);

		this.custom_task_jarfile = getValue("custom_task_jarfile");
		this.custom_task_enabled = getBoolean("custom_task_enabled", true);

		this.timecheck_print_enabled = getBoolean("timecheck_print_enabled", true);
		this.service_metrics_spike_enabled = getBoolean("service_metrics_spike_enabled", false);
		
		// The Conf classes run after every core field above is set, in this fixed order, each
		// given this same instance.
		ConfApdex.apply(this);
		ConfDebug.apply(this);
		ConfDiskUsage.apply(this);
		ConfCollection.apply(this);
		ConfHook.apply(this);
		ConfLog.apply(this);
		ConfMethodStat.apply(this);
		ConfMTrace.apply(this);
		ConfPerfX.apply(this);
		ConfPool.apply(this);
		ConfStat.apply(this);
		ConfSysMon.apply(this);
		ConfThrottle.apply(this);
		ConfUser.apply(this);
		ConfLogSink.apply(this);
		ConfWeaving.apply(this);
		ReqLogConf.apply(this);
		ConfVersion.apply(this);
		ConfAgentTags.apply(this);
		ConfFastPerf.apply(this);
		ConfProfile.apply(this);

		// Set last, so waitForInit returns only after the whole apply, the Conf classes included,
		// has finished.
		CONFIG_INITED = true;
	}

	/**
	 * Example: "0" and "-5" both give Integer.MAX_VALUE, "7000" gives 7000, and a missing or
	 * unparsable key gives def, which is then checked the same way.
	 */
	private int getIntMustUpZero(String key, int def) {
		int v = getInt(key, def);
		return v > 0 ? v : Integer.MAX_VALUE;
	}

	/**
	 * Parses comma-separated entries, each split by divKeyValue on ":". The first part is the URL
	 * or host and the second the status code. Entries that do not give exactly two parts, or have
	 * a code not above 0, or an empty first part, are skipped. Example: entries whose parts are
	 * /login and 404, /api and 404, and /x and 500 give 404 mapped to the hashes of /login and
	 * /api, and 500 mapped to the hash of /x.
	 */
	private IntKeyLinkedMap<IntSet> load_status_ignore_set(String key, IntKeyLinkedMap<IntSet> org) {
		String val = getValue(key);
		if (val == null || val.length() == 0) {
			org.clear();
			return org;
		}
		try {
			// Overriding create lets intern(code) add an empty IntSet the first time a code
			// appears.
			IntKeyLinkedMap<IntSet> set = new IntKeyLinkedMap<IntSet>() {
				@Override
				protected IntSet create(int key) {
					return new IntSet();
				}
			};
			String[] urlStatList = StringUtil.tokenizer(val, ",");

			for (String line : urlStatList) {
				String[] ss = StringUtil.divKeyValue(line, ":");
				if (ss.length != 2) {
					continue;
				}
				String urlOrHost = ss[0];
				int code = CastUtil.cint(ss[1]);
				if (code > 0 && urlOrHost.length() > 0) {
					set.intern(code).put(HashUtil.hash(urlOrHost));
				}
			}
			// A fresh map replaces the old one, so codes dropped from the value disappear. A
			// Throwable during parsing keeps the old map.
			return set;
		} catch (Throwable t) {
		}
		return org;
	}

	/**
	 * Returns the text before the last delimiter. Example with "-": "shop-api-7f9c" gives
	 * "shop-api". "web" (no delimiter) and "-x" (delimiter at index 0) both give null, and null
	 * input is returned as is.
	 */
	private String cutOut(String val, String delim) {
		if (val == null)
			return val;
		try {
			int x = val.lastIndexOf(delim);
			if (x <= 0)
				return null;
			else
				return val.substring(0, x);
		} catch (Throwable t) {
		}
		return val;
	}

	/**
	 * Polls every 5 ms with no timeout. Interrupts are swallowed and the thread's interrupt flag
	 * is not restored.
	 */
	public void waitForInit() {
		while (!CONFIG_INITED) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException ie) {
				// ignore
			}
		}
	}

	/**
	 * Trims each token and drops empty ones. A Throwable ends parsing and returns whatever was
	 * added so far.
	 */
	public StringLinkedSet getStringSet(String key, String defaultValue, String deli) {
		StringLinkedSet set = new StringLinkedSet();
		try {
			String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
			if (vv != null) {
				for (String x : vv) {
					x = StringUtil.trimToEmpty(x);
					if (x.length() > 0)
						set.put(x);
				}
			}
		} catch (Throwable t) {
		}
		return set;
	}

	/**
	 * Same parsing as getStringSet, but works on a value the caller already holds instead of a
	 * key.
	 */
	public StringLinkedSet toStringSet(String value, String deli) {
		StringLinkedSet set = new StringLinkedSet();
		try {
			String[] vv = StringUtil.tokenizer(value, deli);
			if (vv != null) {
				for (String x : vv) {
					x = StringUtil.trimToEmpty(x);
					if (x.length() > 0) {
						set.put(x);
					}
				}
			}
		} catch (Throwable t) {
		}
		return set;
	}

	/**
	 * Never returns null. An empty value gives a zero-length array, and each trimmed, non-empty
	 * token becomes one StrMatch.
	 */
	public StrMatch[] getStrMatchArray(String key, String defaultValue, String deli) {
		String v = getValue(key, defaultValue);
		if (v == null || v.length() == 0) {
			return new StrMatch[0];
		}
		LinkedSet<StrMatch> set = new LinkedSet<StrMatch>();
		try {
			String[] vv = StringUtil.tokenizer(v, deli);
			if (vv != null) {
				for (String x : vv) {
					x = StringUtil.trimToEmpty(x);
					if (x.length() > 0)
						set.put(new StrMatch(x));
				}
			}
		} catch (Throwable t) {
		}

		return set.getArray(new StrMatch[set.size()]);
	}

	/**
	 * Splits on commas and trims each part. The default "js, htm, ..." gives entries "js", "htm"
	 * and so on, with no dots.
	 */
	private void setStaticContents() {
		Set<String> tmp = new HashSet<String>();
		String[] s = StringUtil.split(web_static_content_extensions, ',');
		for (int i = 0; s != null && i < s.length; i++) {
			String ss = s[i].trim();
			if (ss.length() > 0) {
				tmp.add(ss);
			}
		}
		static_contents = tmp;
	}

	/**
	 * Like getStringHashSet with a comma delimiter, but keeps a token whose HashUtil hash is 0 and
	 * skips empty tokens instead.
	 */
	private IntSet toHashSet(String key, String def) {
		IntSet set = new IntSet();
		String[] vv = StringUtil.tokenizer(getValue(key, def), ",");
		if (vv != null) {
			for (String x : vv) {
				try {
					x = StringUtil.trimToEmpty(x);
					if (x.length() > 0) {
						int xx = HashUtil.hash(x);
						set.put(xx);
					}
				} catch (Exception e) {
				}
			}
		}
		return set;
	}

	/**
	 * Exact, case-sensitive lookup against the extensions built by setStaticContents, so "JS" does
	 * not match "js".
	 */
	public boolean isStaticContents(String content) {
		return static_contents.contains(content);
	}

	public String getValue(String key) {
		return StringUtil.trim(property.getProperty(key));
	}

	/**
	 * Checks raw presence in the table, so a key with an empty value counts as present. Example:
	 * "active_stack_count=" makes auto_active_stack_count default to false, while the count stays
	 * 50 because "" fails to parse.
	 */
	public boolean hasKey(String key) {
		return property.containsKey(key);
	}

	public boolean hasNotKey(String key) {
		return !hasKey(key);
	}

	/**
	 * The default is trimmed too, since trimming applies to whichever value property.getProperty
	 * returns.
	 */
	public String getValue(String key, String def) {
		return StringUtil.trim(property.getProperty(key, def));
	}

	/**
	 * Returns the first character of the trimmed value, or def when the value is missing or blank.
	 */
	public char getChar(String key, char def) {
		String s = StringUtil.trim(property.getProperty(key));
		return s == null || s.length() == 0 ? def : s.charAt(0);
	}

	/**
	 * The value is trimmed first, so " 5000 " parses as 5000, while "5,000" or an empty value
	 * falls back to def.
	 */
	public int getInt(String key, int def) {
		try {
			String v = getValue(key);
			if (v == null)
				return def;
			return Integer.parseInt(v);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * The lower bound applies to both paths. Example: def 10 with min 20 returns 20, and a parsed
	 * 5 with min 20 also returns 20.
	 */
	public int getInt(String key, int def, int min) {
		try {
			String v = getValue(key);
			if (v != null) {
				return Math.max(Integer.parseInt(v), min);
			}
		} catch (Exception e) {
		}
		return Math.max(def, min);
	}

	/**
	 * Each token is parsed on its own, so "404, x, 500" gives {404, 500} and silently skips x.
	 */
	public IntSet getIntSet(String key, String defaultValue, String deli) {
		IntSet set = new IntSet();
		String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
		if (vv != null) {
			for (String x : vv) {
				try {
					int xx = Integer.parseInt(StringUtil.trimToEmpty(x));
					set.put(xx);
				} catch (Exception e) {
				}
			}
		}
		return set;
	}

	/**
	 * HashUtil hashes of trimmed tokens. A token hashing to 0 is left out, and a token that throws
	 * is skipped individually.
	 */
	public IntSet getStringHashSet(String key, String defaultValue, String deli) {
		IntSet set = new IntSet();
		String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
		if (vv != null) {
			for (String x : vv) {
				try {
					int xx = HashUtil.hash(StringUtil.trimToEmpty(x));
					if (xx != 0)
						set.put(xx);
				} catch (Exception e) {
				}
			}
		}
		return set;
	}

	/**
	 * Tokens are hashed with String.hashCode after trimming. Because one try wraps the whole loop,
	 * an exception stops processing and keeps the tokens already added.
	 */
	private IntSet getStringHashCodeSet(String key, String defaultValue, String deli) {
		IntSet set = new IntSet();
		try {
			String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
			int len = vv == null ? 0 : vv.length;
			for (int i = 0; i < len; i++) {
				set.put(vv[i].trim().hashCode());
			}
		} catch (Exception e) {
		}
		return set;
	}

	/**
	 * Missing or unparsable values return def.
	 */
	public float getFloat(String key, float def) {
		try {
			String v = getValue(key);
			if (v == null)
				return def;
			return Float.parseFloat(v);
		} catch (Exception e) {
			return def;
		}
	}

	public long getLong(String key, long def) {
		try {
			String v = getValue(key);
			if (v == null)
				return def;
			return Long.parseLong(v);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Boolean.parseBoolean is true only for "true" in any case. Values such as "yes" or "1" give
	 * false, not def, and only a missing key yields def.
	 */
	public boolean getBoolean(String key, boolean def) {
		try {
			String v = getValue(key);
			if (v == null)
				return def;
			return Boolean.parseBoolean(v);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Reads the whole config file as text using the platform's default charset. It returns null on
	 * any failure, a missing file included.
	 */
	public String loadText() {
		File file = getPropertyFile();
		InputStream fin = null;
		try {
			fin = new FileInputStream(file);
			byte[] buff = FileUtil.readAll(fin);
			return new String(buff);
		} catch (Exception e) {
			return null;
		} finally {
			FileUtil.close(fin);
		}
	}

	/**
	 * Overwrites the config file in the platform's default charset and returns false on any
	 * failure, a null text included. The next reload tick picks the new content up once the file's
	 * modification time changes.
	 */
	public boolean saveText(String text) {
		File file = getPropertyFile();
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(text.getBytes());
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			FileUtil.close(out);
		}
	}

	/**
	 * Keys left out of getKeyValueInfo. It holds only "property".
	 */
	private static HashSet<String> ignoreSet;
	static {
		try {
			// The environment is read only when SystemUtil does not report Java 1.5. Any failure
			// leaves POD_NAME and ENV_OKIND null.
			if (!SystemUtil.IS_JAVA_1_5) {

				Map<String, String> m = System.getenv();

				if (m != null) {
					POD_NAME = m.get("POD_NAME");
					if(POD_NAME == null){
						POD_NAME = m.get("PODNAME");
					}
					ENV_OKIND = m.get("OKIND");
				}
			}
		} catch (Throwable t) {
		}

		instance = null;

		ignoreSet = new HashSet<String>();
		ignoreSet.add("property");

	}

	/**
	 * Builds three parallel lists, key, value and default, in the key order of the map built from
	 * a fresh instance. The defaults are initializer values, which can differ from apply's
	 * defaults. For example, tcp_connection_timeout shows a default of 5000 while apply uses 3000.
	 */
	public MapValue getKeyValueInfo() {

		StringKeyLinkedMap<Object> defMap = ConfigValueUtil.getConfigDefault(new Configure());
		StringKeyLinkedMap<Object> curMap = ConfigValueUtil.getConfigDefault(this);

		MapValue m = new MapValue();
		ListValue nameList = m.newList("key");
		ListValue valueList = m.newList("value");
		ListValue defList = m.newList("default");

		StringEnumer enu = defMap.keys();
		while (enu.hasMoreElements()) {
			String key = enu.nextString();
			if (ignoreSet.contains(key)) {
				continue;
			}
			nameList.add(key);
			valueList.add(ConfigValueUtil.toValue(curMap.get(key)));
			defList.add(ConfigValueUtil.toValue(defMap.get(key)));
		}
		return m;
	}

	/**
	 * Starts at 0 or 1 depending on whether the clock reads even or odd milliseconds, so agents
	 * started together begin on different hosts.
	 */
	private int inx = (int) (System.currentTimeMillis() % 2);

	/**
	 * The field is read once into a local, so the length and the index refer to the same array
	 * even if apply swaps it. The index advances before reading: with hosts [a, b, c] and inx 1,
	 * calls return c, then a, then b.
	 */
	public String getValvadexServerHost() {
		String[] hosts = valvadex_server_host;

		if (hosts == null || hosts.length == 0) {
			return "127.0.0.1";
		}
		try {
			inx = (inx + 1) % hosts.length;
			return hosts[inx];
		} catch (Exception e) {
			return hosts[0];
		}
	}

	/**
	 * property.put changes only the table. The printed sets are whatever the last apply built,
	 * since they change only when apply rebuilds them.
	 */
	public static void main(String[] args) {

		Configure conf = Configure.getInstance();
		conf.property.put("async_thread_parking_class", "java.lang.Object,java.lang.Thread");
		conf.property.put("async_thread_parking_method", "wait,sleep");
		conf.property.put("async_thread_match", "io.valvadex.*");
		System.out.println(conf.async_thread_parking_class);
		System.out.println(conf.async_thread_parking_method);

	}

	/**
	 * Reads only valvadex.home, even in BSM mode, where getPropertyFile prefers bsm.home.
	 */
	public static String getHomeDir() {
		return System.getProperty("valvadex.home", ".");
	}

}
