/*
 * Folds one finished transaction into the agent's statistics, then decides whether its full
 * profile is sent. sendProfile first adds to the per-IP and per-user-agent counters. It then adds
 * count, error and time to the login, domain, referer and caller tables, each keyed with the
 * service hash, and registers login and caller-spec texts with DataTextAgent so their hashes can
 * be resolved. Next it updates the per-service TransactionRec and gates the profile on it.
 * Profiles that pass go to ZipProfileThread or straight to DataPackSender.
 */
package valvadex.agent.data;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfProfile;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.counter.meter.BlockingDetect;
import valvadex.agent.stat.StatRemoteIp;
import valvadex.agent.stat.StatTranx;
import valvadex.agent.stat.StatTranxDomain;
import valvadex.agent.stat.StatTranxLogin;
import valvadex.agent.stat.StatTranxMtCaller;
import valvadex.agent.stat.StatTranxReferer;
import valvadex.agent.stat.StatUserAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.TimeCount;
import valvadex.lang.pack.TransactionRec;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;

/**
 * 트랜젝션의 프로파일을 전송한다.
 */
public class DataProfileAgent {
	private static Configure conf = Configure.getInstance();
	/**
	 * Time in milliseconds when a rejected transaction's profile was last let through; shared by
	 * all callers to allow at most one such profile per second.
	 */
	private static long last_reject=0;
	private static StatUserAgent statUserAgent = StatUserAgent.getInstance();
	private static StatRemoteIp statRemoteIp = StatRemoteIp.getInstance();
	private static StatTranx statTranx = StatTranx.getInstance();
	private static StatTranxLogin statTranxLogin = StatTranxLogin.getInstance();
	private static StatTranxDomain statTranxDomain = StatTranxDomain.getInstance();
	private static StatTranxReferer statTranxReferer = StatTranxReferer.getInstance();
	private static StatTranxMtCaller statTranxMtCaller = StatTranxMtCaller.getInstance();

	/**
	 * Expects ctx and profile to describe the same transaction, with profile.transaction already
	 * filled. Returns early when the throttle below drops the profile or profile_enabled is off.
	 */
	public static void sendProfile(TraceContext ctx, ProfilePack profile, boolean rejected) {
		// stat : user_agent : remote_ip
		if (ConfStat.stat_ip_enabled) {
			statRemoteIp.incRemoteIp(ctx.remoteIp);
		}
		if (ConfStat.stat_useragent_enabled) {
			statUserAgent.incUserAgent(ctx.userAgent);
		}
		TxRecord tx = profile.transaction;
		// stat : login
		if (ctx.login != null) {
			// Replaces the raw login with its hash in the record; the text is queued once per hash
			// through DataTextAgent.LOGIN so the hash can be mapped back to the name.
			tx.login = HashUtil.hash(ctx.login);
			DataTextAgent.LOGIN.add(tx.login, ctx.login);
			if (ConfStat.stat_login_enabled) {
				// A null TimeCount leaves this transaction uncounted in that table; here and
				// below, errorLevel 20 or more counts as an error.
				TimeCount tc = statTranxLogin.getService(tx.login, ctx.service_hash);
				if (tc != null) {
					tc.count++;
					if (tx.errorLevel >= 20)
						tc.error++;
					tc.time += tx.elapsed;
				}
			}
		}
		// stat : domain
		if (ConfStat.stat_domain_enabled && ctx.http_host_hash != 0) {
			TimeCount tc = statTranxDomain.getService(ctx.http_host_hash, ctx.service_hash);
			if (tc != null) {
				tc.count++;
				if (tx.errorLevel >= 20)
					tc.error++;
				tc.time += tx.elapsed;
			}
		}
		// stat : referer
		if (ConfStat.stat_referer_enabled && ctx.referer != 0) {
			TimeCount tc = statTranxReferer.getService(ctx.referer, ctx.service_hash);
			if (tc != null) {
				tc.count++;
				if (tx.errorLevel >= 20)
					tc.error++;
				tc.time += tx.elapsed;
			}
		}
		// trace - ctx.mcaller_spec - DataTextAgent.MTRACE_SPEC
		tx.mthis_spec = ConfMTrace.mtrace_spec_hash;
		if (ctx.mcaller_spec != null && ctx.mcaller_spec.length() > 0) {
			tx.mcaller_spec = HashUtil.hash(ctx.mcaller_spec);
			DataTextAgent.MTRACE_SPEC.add(tx.mcaller_spec, ctx.mcaller_spec);
		}
		// stat : mcaller
		if (ConfMTrace.stat_mtrace_enabled && ctx.mcaller_pcode != 0) {
			StatTranxMtCaller.KEY key = new StatTranxMtCaller.KEY();
			key.caller_pcode = ctx.mcaller_pcode;
			key.caller_okind = ctx.mcaller_okind;
			key.caller_spec = tx.mcaller_spec;
			// The chained assignment stores the caller URL hash in both the key and the record.
			// Because the key combines caller code, kind, spec, caller URL and this service, calls
			// to one service from two callers get separate counters.
			key.caller_url = tx.mcaller_url = ctx.mcaller_url_hash;
			key.url = ctx.service_hash;
			TimeCount tc = statTranxMtCaller.getService(key);
			if (tc != null) {
				tc.count++;
				if (tx.errorLevel >= 20)
					tc.error++;
				tc.time += tx.elapsed;
			}
		}

		// 트랜잭션 통계
		TransactionRec stat = statTranx.getService(tx.service);
		if (stat != null) {
			stat.count++;
			if (tx.errorLevel >= 20)
				stat.error++;
			stat.time_sum += tx.elapsed;
			if (tx.elapsed > stat.time_max)
				stat.time_max = tx.elapsed;
			switch (tx.apdex) {
			case 1:
				stat.apdex_tolerated++;
				break;
			case 2:
				stat.apdex_satisfied++;
				break;
			case 0:
			default:
				break;
			}

			// The first transaction of the period sets time_min, so a 0 ms one can be the minimum.
			if (stat.count == 1 || tx.elapsed < stat.time_min)
				stat.time_min = tx.elapsed;
			// Sum of squared elapsed times; the cast to long comes before the multiply, so 50000
			// ms squared (2.5e9) does not overflow int.
			stat.time_std += (long) tx.elapsed * tx.elapsed;
			stat.sql_count += tx.sqlCount;
			stat.sql_time += tx.sqlTime;
			stat.sql_fetch += tx.sqlFetchCount;
			stat.sql_fetch_time += tx.sqlFetchTime;
			stat.httpc_count += tx.httpcCount;
			stat.httpc_time += tx.httpcTime;
			stat.malloc_sum += tx.malloc;
			stat.cpu_sum += tx.cpuTime;

			// Rejected transactions skip the per-service check and share a one-second gate
			// instead. With last_reject at 10000, one arriving at 10500 returns here, while one at
			// 11000 passes and moves the gate.
			if (rejected) {
				long now = System.currentTimeMillis();
				if (now < last_reject + 1000)
					return;
				last_reject = now;
			} else if (stat.profiled) {
				if (tx.elapsed < conf.profile_basetime && (ctx.mtid == 0 || tx.elapsed < ConfMTrace.mtrace_basetime)) {
					if (!conf.profile_concern_error_enabled || tx.errorLevel < 20) {
						return;
					}
				}
			}
			stat.profiled = true;

		}
		// Reached by every transaction that passed the gate above or had no service stat, whether
		// or not profiling is enabled.
		if (ConfThrottle.blocking_detect_enabled && tx.elapsed >= ConfThrottle.blocking_detect_time) {
			BlockingDetect.getInstance().add(ctx.service_hash, ctx.service_name, tx.endTime, tx.elapsed);
		}
		if (conf.profile_enabled == false)
			return;

		Step[] steps = ctx.profile.getSteps();
		try {
			// Any exception while packing steps or handing the profile off is logged and not
			// rethrown to the caller.
			tx.active = ctx.profileActive > 0;
			profile.setProfile(steps);
			if (ConfProfile.profile_zip_enabled) {
				ZipProfileThread.getInstance().add(profile);
			} else {
				DataPackSender.send(profile);
			}
		} catch (Throwable t) {
			Logger.println("PROFILE", 10, t.toString());
		}

	}
}
