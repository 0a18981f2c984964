/*
 * Keeps all throttle rules in one Rules object, which is replaced as a whole. load builds a new
 * object from configuration, at class initialisation and from the ConfObserver callback. Each
 * check copies the volatile reference once, so a reload in the middle of a call cannot mix old and
 * new lists. isBlocking tests hashes, the ignore check tests the host hash and then the patterns,
 * and isPassing tests patterns only.
 */
package valvadex.agent.trace;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.IPUtil;
import valvadex.util.IntSet;
import valvadex.util.StrMatch;
import valvadex.util.StringUtil;

/**
 * Throttle rules, comma separated, re-read on every configuration change:
 * throttle_blocked_ip (client addresses) and throttle_blocked_url (service names) are blocked;
 * throttle_blocked_ignore_url (service patterns) and throttle_blocked_ignore_host (request hosts)
 * lift a block; throttle_passing_url (service patterns) is exempt from throttle_limit. Patterns
 * may use '*'.
 */
public class Throttle {
	private static class Rules {
		IntSet blockedIp = new IntSet();
		IntSet blockedUrl = new IntSet();
		StrMatch[] ignoreUrl = new StrMatch[0];
		IntSet ignoreHost = new IntSet();
		StrMatch[] passingUrl = new StrMatch[0];
	}

	/**
	 * Volatile so a reload is seen by other threads; a Rules object is never changed after load
	 * returns it.
	 */
	private static volatile Rules rules = load();

	static {
		ConfObserver.add("Throttle", new Runnable() {
			public void run() {
				rules = load();
			}
		});
	}

	private static Rules load() {
		Configure conf = Configure.getInstance();
		Rules r = new Rules();
		String[] ips = StringUtil.tokenizer(conf.getValue("throttle_blocked_ip", ""), ",");
		// Each address is parsed on its own; an entry that IPUtil cannot parse is skipped and the
		// rest still load.
		for (int i = 0; ips != null && i < ips.length; i++) {
			String ip = ips[i].trim();
			if (ip.length() > 0) {
				try {
					r.blockedIp.put(IPUtil.toInt(ip));
				} catch (Throwable t) {
				}
			}
		}
		r.blockedUrl = conf.getStringHashSet("throttle_blocked_url", "", ",");
		r.ignoreUrl = conf.getStrMatchArray("throttle_blocked_ignore_url", "", ",");
		r.ignoreHost = conf.getStringHashSet("throttle_blocked_ignore_host", "", ",");
		r.passingUrl = conf.getStrMatchArray("throttle_passing_url", "", ",");
		return r;
	}

	public static boolean isBlocking(int serviceHash, int remoteIp) {
		Rules r = rules;
		// A remote IP of 0 never matches the IP list. URL blocking compares hashes, so it needs
		// the exact service name, without patterns.
		return (remoteIp != 0 && r.blockedIp.contains(remoteIp)) || r.blockedUrl.contains(serviceHash);
	}

	public static boolean isIgnoreBlocking(int serviceHash, String serviceName, int httpHostHash) {
		Rules r = rules;
		// A host hash of 0 means no host header, and it skips the host list.
		if (httpHostHash != 0 && r.ignoreHost.contains(httpHostHash))
			return true;
		return match(r.ignoreUrl, serviceName);
	}

	public static boolean isPassing(int serviceHash, String serviceName) {
		return match(rules.passingUrl, serviceName);
	}

	/**
	 * A null service name matches no pattern; a name matches when any single pattern includes it.
	 */
	private static boolean match(StrMatch[] m, String name) {
		if (name == null)
			return false;
		for (int i = 0; i < m.length; i++) {
			if (m[i].include(name))
				return true;
		}
		return false;
	}
}
