/*
 * Runs one daemon thread that, each time the five-minute unit from DateUtil advances, flushes
 * every stat collector with a shared timestamp, or clears them all when stats are disabled;
 * startInstance creates and starts the thread at most once.
 */
package valvadex.agent.stat;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.net.TcpSession;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class TimingSender extends Thread {
	private static TimingSender instance;

	public static synchronized TimingSender startInstance() {
		if (instance == null) {
			instance = new TimingSender();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	@Override
	public void run() {
		// Starts from the current unit, so the first flush waits for the next unit boundary rather
		// than firing at startup.
		long lastUnit = DateUtil.getFiveMinUnit(DateUtil.currentTime());
		for (;;) {
			ThreadUtil.sleep(1000);
			long nowUnit = DateUtil.getFiveMinUnit(DateUtil.currentTime());
			// Polls each second and does nothing until the unit value grows past the last one
			// handled.
			if (lastUnit >= nowUnit)
				continue;
			// Advanced before the work, so a window whose sends throw is not retried.
			lastUnit = nowUnit;

			try {

				// All packs sent in this window carry this same time.
				long now = DateUtil.now();

				if (ConfStat.stat_enabled) {
					if (ConfStat.debug_stat_enabled) {
						log();
					}
					StatTranx.getInstance().send(now);
					StatTranxDomain.getInstance().send(now);
					StatTranxMtCaller.getInstance().send(now);
					StatTranxLogin.getInstance().send(now);
					StatTranxReferer.getInstance().send(now);

					StatSql.getInstance().send(now);
					StatHttpc.getInstance().send(now);
					StatMethod.getInstance().send(now);
					StatError.getInstance().send(now);
					StatRemoteIp.getInstance().send(now);
					StatUserAgent.getInstance().send(now);
					
				} else {
					// While disabled, counts are dropped each window instead of piling up until
					// stats are enabled again.
					StatTranx.getInstance().clear();
					StatTranxDomain.getInstance().clear();
					StatTranxMtCaller.getInstance().clear();

					StatSql.getInstance().clear();
					StatHttpc.getInstance().clear();
					StatMethod.getInstance().clear();
					StatError.getInstance().clear();
					StatRemoteIp.getInstance().clear();
					StatUserAgent.getInstance().clear();

					StatTranxLogin.getInstance().clear();
					StatTranxReferer.getInstance().clear();
				}
				// Three minutes is shorter than the five-minute unit, so the next boundary is
				// still caught; this sleep is skipped when the flush throws.
				ThreadUtil.sleep(3 * 60 * 1000);
			} catch (Throwable e) {
				Logger.println("stat-error", 0, e.getMessage(), e);
			}

		}
	}

	protected void log() {
		StringBuffer sb = new StringBuffer(60);
		sb.append("Send stat-packs tx=").append(StatTranx.getInstance().size());
		sb.append(",sql=").append(StatSql.getInstance().size());
		sb.append(",httpc=").append(StatHttpc.getInstance().size());
		sb.append(" tcp=").append(TcpSession.getInstance().isOpen());
		Logger.green(sb.toString());
	}

}
