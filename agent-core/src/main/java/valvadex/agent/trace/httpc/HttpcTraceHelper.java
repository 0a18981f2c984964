/*
 * start chooses a helper by checking, in order, the receiver for HttpURLConnection, then the
 * arguments for an HttpClient 4 request, then an HttpClient 3 method, and finally the first URL,
 * URI or http string. The first match sets the target on ctx. Except in the generic case, it also
 * adds headers and sets step.driver. Every helper is a shared singleton; only URL_CONNECTION keeps
 * state, the weak answered map, which start also reads. end returns a status with its reason, or
 * null when none can be read. Library types are found by class name and called by reflection.
 */
package valvadex.agent.trace.httpc;

import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.urlnorm.UrlNormProxy;
import valvadex.lang.step.HttpcStepX;

/**
 * Knows the hooked HTTP clients. start fills ctx.httpc_url/host/port from the call and adds the
 * multi-trace headers to the outgoing request; the returned helper reads the response status at
 * the end. Supported: java.net.HttpURLConnection, Apache HttpClient 4 (an HttpHost and an
 * HttpRequest argument), commons-httpclient 3 (an HttpMethod argument), and, for any other hooked
 * method, a URL, URI or "http(s)://" string argument.
 */
public class HttpcTraceHelper {
	/**
	 * end gets the hook with returnValue filled in and the thrown error, if any, and returns null
	 * when no status is known.
	 */
	public interface IHelper {
		public HttpcEndValue end(TraceContext ctx, HookArgs hook, Throwable thr);
	}

	public static class HttpcEndValue {
		public int status;
		public String status_reason;

		HttpcEndValue(int status, String status_reason) {
			this.status = status;
			this.status_reason = status_reason;
		}
	}

	private static Configure conf = Configure.getInstance();

	/**
	 * Matched by name along the superclass and interface chain, so no reference to these library
	 * classes is compiled in.
	 */
	private static final String HC4_HOST = "org.apache.http.HttpHost";
	private static final String HC4_REQUEST = "org.apache.http.HttpRequest";
	private static final String HC3_METHOD = "org.apache.commons.httpclient.HttpMethod";

	/**
	 * Null when no helper knows the call.
	 */
	public static IHelper start(TraceContext ctx, HttpcStepX step, HookArgs hook) {
		if (ctx == null || hook == null)
			return null;
		try {
			if (hook.this1 instanceof HttpURLConnection) {
				final HttpURLConnection conn = (HttpURLConnection) hook.this1;
				// A connection already answered gives null, so later getResponseCode or
				// getHeaderField calls on it add no second call.
				if (answered.containsKey(conn))
					return null;
				URL u = conn.getURL();
				// A URL with no port gives -1, replaced by the default port, for example 80 for
				// http.
				setTarget(ctx, u.getFile(), u.getHost(), u.getPort() < 0 ? u.getDefaultPort() : u.getPort());
				// setRequestProperty throws once the connection is open; the failure is ignored so
				// the target is still recorded.
				try {
					addMtraceHeaders(ctx, step, new Header() {
						public void set(String key, String value) {
							conn.setRequestProperty(key, value);
						}
					});
				} catch (Throwable alreadyConnected) {
				}
				step.driver = "HttpURLConnection";
				return URL_CONNECTION;
			}
			// Null arguments are treated as none.
			Object[] args = hook.args == null ? new Object[0] : hook.args;
			Object host = find(args, HC4_HOST);
			Object request = find(args, HC4_REQUEST);
			if (request != null) {
				// The request URI may be absolute or only a path; with a host argument, pathOf
				// keeps only path and query.
				String uri = (String) call(call(request, "getRequestLine"), "getUri");
				if (host != null) {
					int port = ((Number) call(host, "getPort")).intValue();
					// HttpHost reports -1 when no port was given; the scheme then picks 443 or 80.
					if (port < 0)
						port = "https".equalsIgnoreCase((String) call(host, "getSchemeName")) ? 443 : 80;
					setTarget(ctx, pathOf(uri), (String) call(host, "getHostName"), port);
				} else {
					setTarget(ctx, URI.create(uri));
				}
				// If setHeader cannot be found or called, the outer catch logs it and start
				// returns null, with the target already set on ctx.
				addMtraceHeaders(ctx, step, setter(request, "setHeader"));
				step.driver = "HttpClient4";
				return HTTP_CLIENT4;
			}
			Object method = find(args, HC3_METHOD);
			if (method != null) {
				setTarget(ctx, URI.create(call(method, "getURI").toString()));
				addMtraceHeaders(ctx, step, setter(method, "setRequestHeader"));
				step.driver = "HttpClient3";
				return HTTP_CLIENT3;
			}
			// The first qualifying argument in order wins; nothing is added to the request and
			// step.driver is left as it is.
			for (int i = 0; i < args.length; i++) {
				Object a = args[i];
				if (a instanceof URL) {
					setTarget(ctx, ((URL) a).toURI());
					return GENERIC;
				}
				// A URI without a host, such as a relative path, is passed over.
				if (a instanceof URI && ((URI) a).getHost() != null) {
					setTarget(ctx, (URI) a);
					return GENERIC;
				}
				if (a instanceof String && (((String) a).startsWith("http://") || ((String) a).startsWith("https://"))) {
					setTarget(ctx, URI.create((String) a));
					return GENERIC;
				}
			}
		} catch (Throwable t) {
			// Logged at level 10, and no helper is returned.
			Logger.println("A153", 10, t);
		}
		return null;
	}

	/**
	 * Connections whose response has been read: getResponseCode, getHeaderField and a second
	 * getInputStream call getInputStream again on the same response, which is one call, one step.
	 */
	private static final Map<HttpURLConnection, Boolean> answered = Collections
			.synchronizedMap(new WeakHashMap<HttpURLConnection, Boolean>());

	private static final IHelper URL_CONNECTION = new IHelper() {
		public HttpcEndValue end(TraceContext ctx, HookArgs hook, Throwable thr) {
			try {
				HttpURLConnection conn = (HttpURLConnection) hook.this1;
				// getResponseCode already returned the status, so it is used directly without
				// asking the connection again.
				if (thr == null && hook.returnValue instanceof Integer && "getResponseCode".equals(hook.methodName)) {
					answered.put(conn, Boolean.TRUE);
					return new HttpcEndValue((Integer) hook.returnValue, conn.getResponseMessage());
				}
				// The status is read only once a response has arrived; asking earlier (after
				// getOutputStream, or after a failed connect) would send or reconnect.
				boolean responded = thr == null ? "getInputStream".equals(hook.methodName)
						: thr instanceof FileNotFoundException
								|| (thr.getMessage() != null && thr.getMessage().startsWith("Server returned HTTP response code"));
				if (responded) {
					answered.put(conn, Boolean.TRUE);
					// The response has arrived, so getResponseCode returns the stored status
					// without connecting again.
					return new HttpcEndValue(conn.getResponseCode(), conn.getResponseMessage());
				}
			} catch (Throwable t) {
			}
			return null;
		}
	};

	private static final IHelper HTTP_CLIENT4 = new IHelper() {
		public HttpcEndValue end(TraceContext ctx, HookArgs hook, Throwable thr) {
			// The HttpClient 4 execute result is expected to carry getStatusLine; a failed call or
			// a null result gives no status.
			if (thr != null || hook.returnValue == null)
				return null;
			try {
				Object line = call(hook.returnValue, "getStatusLine");
				return new HttpcEndValue(((Number) call(line, "getStatusCode")).intValue(), (String) call(line, "getReasonPhrase"));
			} catch (Throwable t) {
				return null;
			}
		}
	};

	private static final IHelper HTTP_CLIENT3 = new IHelper() {
		public HttpcEndValue end(TraceContext ctx, HookArgs hook, Throwable thr) {
			if (thr != null)
				return null;
			try {
				Object method = find(hook.args, HC3_METHOD);
				// executeMethod returns the status as an int; for other hooked methods the status
				// is read from the method object.
				int status = hook.returnValue instanceof Integer ? (Integer) hook.returnValue
						: ((Number) call(method, "getStatusCode")).intValue();
				return new HttpcEndValue(status, (String) call(method, "getStatusText"));
			} catch (Throwable t) {
				return null;
			}
		}
	};

	/**
	 * Tried in order on the return value until one yields a Number.
	 */
	private static final String[] STATUS_GETTERS = { "getStatusCode", "getResponseCode", "getStatus", "statusCode" };

	private static final IHelper GENERIC = new IHelper() {
		public HttpcEndValue end(TraceContext ctx, HookArgs hook, Throwable thr) {
			Object r = hook.returnValue;
			if (thr != null || r == null)
				return null;
			// An Integer such as 404 returned by the call is used as it is; otherwise a response
			// object whose getStatusCode gives 200 turns r into 200.
			for (int i = 0; i < STATUS_GETTERS.length && !(r instanceof Number); i++) {
				try {
					Object v = call(r, STATUS_GETTERS[i]);
					if (v instanceof Number)
						r = v;
				} catch (Throwable t) {
				}
			}
			if (r instanceof Number) {
				int status = ((Number) r).intValue();
				// Values outside 100 to 599 are not taken as HTTP statuses.
				if (status >= 100 && status < 600)
					return new HttpcEndValue(status, null);
			}
			return null;
		}
	};

	private static void setTarget(TraceContext ctx, URI u) {
		int port = u.getPort();
		if (port < 0)
			port = "https".equalsIgnoreCase(u.getScheme()) ? 443 : 80;
		String file = u.getRawPath();
		if (u.getRawQuery() != null)
			file = file + "?" + u.getRawQuery();
		setTarget(ctx, file, u.getHost(), port);
	}

	/**
	 * With trace_httpc_trim_enabled the query string is dropped; the URL then goes through the
	 * httpc normalisation rules.
	 */
	private static void setTarget(TraceContext ctx, String url, String host, int port) {
		// An empty path is recorded as "/".
		if (url == null || url.length() == 0)
			url = "/";
		if (conf.trace_httpc_trim_enabled) {
			int x = url.indexOf('?');
			// Example: with trim enabled, "/a?b=1" becomes "/a".
			if (x >= 0)
				url = url.substring(0, x);
		}
		ctx.httpc_url = UrlNormProxy.normalizeHttpc(url);
		ctx.httpc_host = host;
		ctx.httpc_port = port;
	}

	private static String pathOf(String uri) {
		if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))) {
			URI u = URI.create(uri);
			return u.getRawQuery() == null ? u.getRawPath() : u.getRawPath() + "?" + u.getRawQuery();
		}
		return uri;
	}

	/**
	 * The same headers as the API's HttpCall.mtrace: caller object always, spec with
	 * stat_mtrace_enabled, and the caller transaction when the transaction has an mtid.
	 */
	private static void addMtraceHeaders(TraceContext ctx, HttpcStepX step, Header h) throws Exception {
		// With mtrace off, no header is added to the request at all.
		if (ConfMTrace.mtrace_enabled == false)
			return;
		h.set(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
		if (ConfMTrace.stat_mtrace_enabled) {
			h.set(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
		}
		// An mtid of 0 means no multi-trace caller, so the caller header is left out.
		if (ctx.mtid != 0) {
			h.set(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(step.stepId));
		}
	}

	private interface Header {
		void set(String key, String value) throws Exception;
	}

	/**
	 * The two-String public method is looked up once, and each header set calls it on the same
	 * target.
	 */
	private static Header setter(final Object target, String name) throws Exception {
		final Method m = target.getClass().getMethod(name, String.class, String.class);
		m.setAccessible(true);
		return new Header() {
			public void set(String key, String value) throws Exception {
				m.invoke(target, key, value);
			}
		};
	}

	private static Object find(Object[] args, String typeName) {
		if (args == null)
			return null;
		for (int i = 0; i < args.length; i++) {
			if (args[i] != null && isA(args[i].getClass(), typeName))
				return args[i];
		}
		return null;
	}

	/**
	 * Interfaces are checked recursively, so an interface inherited through another interface or a
	 * superclass also matches.
	 */
	private static boolean isA(Class<?> c, String typeName) {
		for (; c != null; c = c.getSuperclass()) {
			if (c.getName().equals(typeName))
				return true;
			Class<?>[] ifs = c.getInterfaces();
			for (int i = 0; i < ifs.length; i++) {
				if (isA(ifs[i], typeName))
					return true;
			}
		}
		return false;
	}

	/**
	 * Only public no-argument methods are found; any failure propagates, and callers catch it.
	 */
	private static Object call(Object target, String name) throws Exception {
		Method m = target.getClass().getMethod(name);
		m.setAccessible(true);
		return m.invoke(target);
	}
}
