/*
 * Keeps the state of one traced transaction: timing, SQL and HTTP-call counters, the caller's ids
 * and a profile collector that receives steps. The constructor picks the collector, and the setter
 * methods fill mtid, mdepth and the caller fields from comma-separated header strings sent by a
 * caller. The transfer methods build the matching strings for a callee. The per-instance transfer
 * strings are built on first use and then reused, so mtid, mdepth, txid and service_name must be
 * set before the first call. The POID cache, exception_hash and the step id counter are static and
 * shared by all contexts.
 */
package valvadex.agent.trace;

import java.util.concurrent.atomic.AtomicInteger;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.ErrorArg;
import valvadex.lang.PKOID;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.CastUtil;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.Hexa32;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.KeyGen;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class TraceContext {

	public boolean isStaticContents;

	public boolean closed = false;
	public long mtid;
	public int mdepth;
	public String custid;
	public long mcaller_txid;
	public long mcaller_pcode;
	public int mcaller_okind;
	public int mcaller_oid;
	
	
	public String mcaller_spec;
	public int mcaller_url_hash;
	public long mcaller_stepId;

	// 스레드 처리를 위해서 로직이 반드시 이 값을 reset하도록 개발해야 한다
	public Thread thread;
	public long txid;
	public long tx_threading_id;

	public IProfileCollector profile;

	public long start_cpu;
	public long start_cpu2;

	public long start_malloc;
	public long start_malloc2;

	public long start_time;
	public int parentOffsetTime;

	public int status;

	public int service_hash;
	public String service_name;

	public String origin_url;
	public int remoteIp;

	public StringBuffer http_url;
	public String http_method;
	public String http_query;

	public String http_content_type;
	public String http_host;
	public int http_host_hash;

	public int sql_count;
	public int sql_time;

	public int dbc_time;

	public int executed_sqlhash;
	public SqlStepX sql;
	public String sqlText;

	public int httpc_count;
	public int httpc_time;
	public String httpc_url;

	public int httpc_stime;
	public int active_httpc_hash;
	public String httpc_host;
	public int httpc_host_hash;
	public int httpc_port;

	public long wclientId;
	public int userAgent;
	public String userAgentString;
	public int referer;
	public String refererString;
	public String login;
	public int customLeak;
	public boolean debug_sql_call;

	public int profileActive;

	public int jdbc_update_record;
	public int jdbc_identity;

	public TraceContext() {

	}

	/**
	 * Type 0 shares FakeCollector.instance, 1 builds a normal collector, 2 builds a circular one,
	 * and any other value also gets a normal collector. The no-argument constructor leaves profile
	 * null, so a collector must be assigned before profile(...) runs.
	 */
	public TraceContext(int type) {
		switch (type) {
		case 0:
			profile = FakeCollector.instance;
			break;
		case 1:
			profile = new ProfileNormalCollector();
			break;
		case 2:
			profile = new ProfileCircularCollector();
			break;
		default:
			profile = new ProfileNormalCollector();
			break;
		}
	}

	/**
	 * A numeric id is used as mtid directly ("1234" gives 1234), and any other text is hashed to
	 * 64 bits. A null or empty id changes nothing.
	 */
	public void customTrace(String id) {
		if (id != null && id.length() > 0) {
			this.custid = id;
			try {
				this.mtid = Long.parseLong(id);
			} catch (NumberFormatException e) {
				this.mtid = HashUtil.hash64(id);
			}
			mtid_build_checked = true;
		}
	}

	public void customTraceLong(long id) {
		this.custid = Long.toString(id);
		this.mtid = id;
		mtid_build_checked = true;
	}

	/**
	 * start_time is on the DateUtil.nanoToMillis clock, so the difference is in that clock's
	 * units, cast to int.
	 */
	public int getElapsedTime() {
		return (int) (DateUtil.nanoToMillis() - this.start_time);
	}

	public void resetStartTime() {
		this.start_time = DateUtil.nanoToMillis();
	}

	public void resetStartTime(int parentOffsetTime) {
		this.parentOffsetTime = parentOffsetTime;
		this.start_time = DateUtil.nanoToMillis();
	}

	/**
	 * The timestamp must come from the same clock as start_time.
	 */
	public int getElapsedTime(long timestamp) {
		return (int) (timestamp - this.start_time);
	}

	/**
	 * setMax(11) caps this map at 11 result-set entries.
	 */
	public IntKeyLinkedMap<ResultStat> resultsql = new IntKeyLinkedMap<ResultStat>(13, 1.0f).setMax(11);
	public int rs_count; // 결과 건수
	public long rs_time;
	public boolean db_opening;
	public Object working_rs;
	public ResultStat working_rstat;

	public MapValue fields;
	public Throwable exception;

	public boolean mtid_build_checked;
	public TraceContext parent;
	private String transfer_info = null;
	public int recursive_exec;
	public boolean recursive_alerted;
	public boolean is_async_ctx;
	public boolean socket_connecting;
	public boolean thread_auto_killed;

	public int currentElapsed;
	public MethodStepX childStartStep;

	/**
	 * These thresholds are copied from configuration when the context is created, so each context
	 * can change its own without touching the shared settings.
	 */
	public int trace_active_transaction_yellow_time = conf.trace_active_transaction_yellow_time;
	public int trace_active_transaction_red_time = conf.trace_active_transaction_red_time;

	public ErrorArg error;
	public long endTime;
	public int elapsed;
	public HttpLog reqlog;

	public boolean disable_file_trace;

	/**
	 * Only the first matching state is reported, in this order: running SQL (1), outbound HTTP
	 * call (2), opening a DB connection (3), connecting a socket (4). It returns 0 when none
	 * applies.
	 */
	public byte getActiveStatus() {
		if (this.sql != null)
			return 1;
		if (this.active_httpc_hash != 0)
			return 2;
		if (this.db_opening)
			return 3;
		if (this.socket_connecting)
			return 4;
		return 0;
	}

	/**
	 * The map is created only on the first write, so getExtraField returns null until then.
	 */
	public void setExtraField(String name, Value val) {
		if (fields == null) {
			fields = new MapValue();
		}
		fields.put(name, val);
	}

	public Value getExtraField(String name) {
		if (fields == null)
			return null;
		return fields.get(name);
	}

	public MapValue extraFields() {
		if (fields == null)
			fields = new MapValue();
		return fields;
	}

	private String tmpTransferMst;

	/**
	 * Builds "mtid,mdepth+1,txid" with both ids as Hexa32 text. The depth is raised by one so the
	 * callee records itself one level deeper. The result is cached in tmpTransferMst on the first
	 * call.
	 */
	public String transferMTID_CALLERTX() {
		if (tmpTransferMst == null) {
			StringBuilder sb = new StringBuilder(50);
			sb.append(Hexa32.toString32(mtid));
			sb.append(",");
			sb.append(mdepth + 1);
			sb.append(",");
			sb.append(Hexa32.toString32(txid));
			tmpTransferMst = sb.toString();
		}
		return tmpTransferMst;
	}
	
	/**
	 * Reuses or fills the same cached prefix as the no-argument form, then appends ",stepid" into
	 * a new string on each call.
	 */
	public String transferMTID_CALLERTX(long stepid) {
		StringBuilder sb = new StringBuilder(50);
		if (tmpTransferMst == null) {
			sb.append(Hexa32.toString32(mtid));
			sb.append(",");
			sb.append(mdepth + 1);
			sb.append(",");
			sb.append(Hexa32.toString32(txid));
			tmpTransferMst = sb.toString();
		}else {
			sb.append(tmpTransferMst);
		}
		sb.append(",").append(Hexa32.toString32(stepid));
		
		return sb.toString();
	}

	/**
	 * The URL is cut to mtrace_send_url_length only when that limit is positive. transfer_info is
	 * shared with transferSPEC_URL1, so whichever method runs first fixes the value that both
	 * return.
	 */
	public String transferSPEC_URL() {
		if (transfer_info != null) {
			return transfer_info;
		}
		StringBuffer sb = new StringBuffer(ConfMTrace.mtrace_send_url_length + 40);
		sb.append(ConfMTrace.mtrace_spec);
		sb.append(",");
		if (ConfMTrace.mtrace_send_url_length > 0) {
			sb.append(StringUtil.limiting(service_name, ConfMTrace.mtrace_send_url_length));
		} else {
			sb.append(service_name);
		}
		transfer_info = sb.toString();
		return transfer_info;
	}

	public String transferSPEC_URL1() {
		if (transfer_info != null) {
			return transfer_info;
		}
		StringBuffer sb = new StringBuffer(80);
		sb.append(ConfMTrace.mtrace_spec);
		sb.append(",");
		sb.append(service_hash);
		transfer_info = sb.toString();
		return transfer_info;

	}

	private static String transfer_poid;

	/**
	 * Built lazily and shared by every context; updatePOID rebuilds it.
	 */
	public static String transferPOID() {
		if (transfer_poid != null) {
			return transfer_poid;
		}
		updatePOID();
		return transfer_poid;
	}

	/**
	 * Produces "pcode,okind,oid", each value as Hexa32 text.
	 */
	public static void updatePOID() {
		StringBuffer sb = new StringBuffer();
		sb.append(Hexa32.toString32(Configure.PCODE));
		sb.append(",");
		sb.append(Hexa32.toString32(conf.OKIND));
		sb.append(",");
		sb.append(Hexa32.toString32(Configure.OID));
		transfer_poid = sb.toString();
	}

	/**
	 * Parsed caller ids are cached by their raw header string, with the cache capped at 100
	 * entries.
	 */
	private static StringKeyLinkedMap<PKOID> poids = new StringKeyLinkedMap<PKOID>().setMax(100);

	/**
	 * Parses "pcode,okind,oid", where an empty part becomes 0. A string without two commas makes
	 * substring throw, and the catch then leaves the caller fields unchanged.
	 */
	public void setCallerPOID(String poidStr) {
		try {
			PKOID poid = poids.get(poidStr);
			if (poid == null) {

				int x = poidStr.indexOf(',');
				String part = poidStr.substring(0, x);
				long pcode = part.length() == 0 ? 0 : Hexa32.toLong32(part);

				int y = poidStr.indexOf(',', x + 1);
				part = poidStr.substring(x + 1, y);
				int okind = part.length() == 0 ? 0 : (int) Hexa32.toLong32(part);
				part = poidStr.substring(y + 1);
				int oid = part.length() == 0 ? 0 : (int) Hexa32.toLong32(part);
				poid = new PKOID(pcode, okind, oid);
				poids.put(poidStr, poid);
			}
			this.mcaller_pcode = poid.pcode;
			this.mcaller_okind = poid.okind;
			this.mcaller_oid = poid.oid;
		} catch (Throwable t) {
		}
	}

	static Configure conf = Configure.getInstance();

	/**
	 * Parses "mtid,depth,callerTxid[,stepId[,...]]" field by field. mdepth is taken as sent,
	 * because the sender has already added one. "a,3,b" fills mtid, mdepth and mcaller_txid, while
	 * "a,3,b,c" also fills mcaller_stepId. A leading comma (x == 0) skips everything. A parse
	 * error stops at that field and keeps the values already set.
	 */
	public void setTransferMTID_CALLERTX(String headerString) {
		try {
			int x = headerString.indexOf(',');
			if (x > 0) {
				this.mtid = Hexa32.toLong32(headerString.substring(0, x));

				this.mtid_build_checked = true;

				int y = headerString.indexOf(',', x + 1);
				if (y > 0) {
					this.mdepth = Integer.parseInt(headerString.substring(x + 1, y));
					int z = headerString.indexOf(',', y + 1);

					if(z < 0) {
						this.mcaller_txid = Hexa32.toLong32(headerString.substring(y + 1));
					}else {
						this.mcaller_txid = Hexa32.toLong32(headerString.substring(y + 1, z));
						int z2 = headerString.indexOf(',', z + 1);
						if (z2 < 0) {
							this.mcaller_stepId = Hexa32.toLong32(headerString.substring(z + 1));
						}else{
							this.mcaller_stepId = Hexa32.toLong32(headerString.substring(z + 1, z2));
						}
					}
				}
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Expects "spec,hash". With no comma, substring(0, -1) throws and nothing is set.
	 */
	public void setTransferSPEC_URL1(String headerString) {
		try {
			int y = headerString.indexOf(',');
			this.mcaller_spec = headerString.substring(0, y);
			this.mcaller_url_hash = CastUtil.cint(headerString.substring(y + 1));
		} catch (Throwable t) {
		}
	}

	/**
	 * If the text cannot be parsed, a fresh id from KeyGen replaces it.
	 */
	public void setTxid(String myid) {
		try {
			this.txid = Hexa32.toLong32(myid);
		} catch (Throwable t) {
			this.txid = KeyGen.next();
		}
	}

	private static int exception_hash = 0;

	/**
	 * Records the exception text followed by each stack frame on its own tab-indented line, as one
	 * message step.
	 */
	public void profile(Throwable thro) {
		if (thro == null) {
			return;
		}

		StackTraceElement[] se = thro.getStackTrace();
		StringBuffer sb = new StringBuffer();
		sb.append(thro.toString()).append("\n");
		for (int i = 0; i < se.length; i++) {
			sb.append("\n\t").append(se[i]);
		}
		// 0 marks the hash as not yet computed. The text is registered once so the hash can be
		// resolved to "EXCEPTION".
		if (exception_hash == 0) {
			exception_hash = HashUtil.hash("EXCEPTION");
			DataTextAgent.MESSAGE.add(exception_hash, "EXCEPTION");
		}
		MessageStep m = new MessageStep();
		m.hash = exception_hash;
		m.desc = sb.toString();
		this.profile.add(m);
	}

	/**
	 * Records only the error message, and only when profile_error_step_enabled is set.
	 */
	public void profile(ErrorArg arg) {
		if (conf.profile_error_step_enabled) {
			if (exception_hash == 0) {
				exception_hash = HashUtil.hash("EXCEPTION");
				DataTextAgent.MESSAGE.add(exception_hash, "EXCEPTION");
			}

			MessageStep m = new MessageStep();
			m.hash = exception_hash;
			m.desc = arg.message;
			this.profile.add(m);
		}

	}

	/**
	 * Passes step id 0, so this header always carries four fields.
	 */
	public String x_wtap_mst() {
		return transferMTID_CALLERTX(0);
	}

	public void x_wtap_mst(String headerString) {
		setTransferMTID_CALLERTX(headerString);
	}

	public String x_wtap_sp1() {
		return transferSPEC_URL1();
	}

	public void x_wtap_sp1(String headerString) {
		setTransferSPEC_URL1(headerString);
	}

	public String x_wtap_po() {
		return TraceContext.transferPOID();
	}

	public void x_wtap_po(String poidStr) {
		setCallerPOID(poidStr);
	}

	private static final Object lock = new Object();
	private static AtomicInteger nextStepId = new AtomicInteger(1);

	/**
	 * Returns the value drawn before incrementing, so the first call yields 1.
	 */
	public static long getNextCallerStepId() {

		/*
		 * 1 ~ Short.MAX => 1부터 증가
		 * Short.MAX값에 도달하면 1부터 재시작
		 */

		int v = nextStepId.getAndIncrement();
		// When a drawn value reaches 32767, that value is discarded. The check is repeated under
		// the lock so only one of several overflowing threads resets the counter to 1, and then a
		// fresh value is drawn.
		if(v >= Short.MAX_VALUE) {
			synchronized (lock) {
				if(nextStepId.get() >= Short.MAX_VALUE) {
					nextStepId.set(1);
				}
			}
			v = nextStepId.getAndIncrement();
		}
		return v;
	}
}
