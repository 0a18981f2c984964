/*
 * Traces Play 2 requests for both the Java and the Scala API by giving the agent one entry point.
 * start picks Play2TraceJava or Play2TraceScala from the request's runtime type, and that class
 * fills the TraceContext. end makes prePost.post run only once an asynchronous result has
 * completed. The static client-IP header settings are kept current by a configuration observer and
 * read by both tracers. getRequestURI and the header helpers are shared with them.
 */
package valvadex.xtra.play2;

import play.api.mvc.RequestHeader;
import play.libs.F;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

import scala.Option;
import scala.concurrent.ExecutionContext$;
import scala.concurrent.impl.Promise;
import scala.runtime.AbstractFunction1;
import scala.util.Try;

import valvadex.agent.Configure;
import valvadex.agent.proxy.IPlay2Trace;
import valvadex.agent.trace.PrePost;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.urlnorm.URLPrefixProxy;
import valvadex.agent.trace.urlnorm.UrlNormProxy;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.CompareUtil;
import valvadex.util.StringUtil;

public class Play2Trace implements IPlay2Trace {
	Play2TraceJava java = new Play2TraceJava();
	Play2TraceScala scala = new Play2TraceScala();

	/**
	 * True when a client IP header key is configured; both getRemoteAddr methods read it and set
	 * it to false after a failure.
	 */
	public static boolean remote_by_header;
	public static String  http_remote_ip_header_key;

	static{
		Configure conf = Configure.getInstance();
		remote_by_header = StringUtil.isEmpty(conf.trace_http_client_ip_header_key) == false;
		http_remote_ip_header_key = conf.trace_http_client_ip_header_key;

		// Updates both fields only when the configured key differs from the stored one, so an
		// unchanged key leaves remote_by_header as it is.
		ConfObserver.add("Play2Trace.class.getName", new Runnable() {
			public void run() {
				String x = Configure.getInstance().trace_http_client_ip_header_key;
				if (!CompareUtil.equals(x, http_remote_ip_header_key)) {
					remote_by_header = StringUtil.isEmpty(x) == false;
					http_remote_ip_header_key = x;
				}
			}
		});
	}

	//////////java
	public static String header(Http.RequestHeader request, String key, String defaultValue) {
		// The Java API returns every value for the name; the first one is used, and a null or
		// empty array gives defaultValue.
		String[] value = request.headers().get(key);
		return value == null || value.length == 0 ? defaultValue : value[0];
	}
	///////////scala
	public static String header(RequestHeader request, String key, String defaultValue) {
		// An absent header comes back as an empty Option and gives defaultValue.
		Option<String> val = request.headers().get(key);
		return val == null || val.isEmpty() ? defaultValue : val.get();
	}

	/**
	 * Drops the query, then normalizes if enabled; "/a/b?x=1" becomes "/a/b", while a '?' at index
	 * 0 is kept because x must be above 0. A null URI or any throwable gives "No-Url".
	 */
	static String getRequestURI(String uri) {
		try {
			if (uri == null) {
				return "No-Url";
			}

			int x = uri.indexOf('?');
			if (x > 0) {
				uri = uri.substring(0, x);
			}
			if (Configure.getInstance().trace_normalize_enabled == false) {
				return uri;
			}
			String new_uri = URLPrefixProxy.normalize(uri);
			// Reference comparison: UrlNormProxy runs only when the prefix normalizer handed back
			// the same String object.
			if (new_uri == uri) {
				new_uri = UrlNormProxy.normalize(uri);
			}
			return new_uri;

		} catch (Throwable t) {
			return "No-Url";
		}
	}

	public void start(TraceContext ctx, Object req) {
		// Http.Context means the Java API; any other object is cast to a Scala Request by
		// Play2TraceScala.
		if (req instanceof Http.Context){
			java.start(ctx, req);
		}else{
			scala.start(ctx, req);
		}
	}

	public Object end(final TraceContext ctx, Object result, final PrePost prePost) {
		if (result instanceof F.Promise) {
			F.Promise<Result> p = (F.Promise<Result>) result;
			// The mapped promise is returned so the caller waits on the one that calls post after
			// the result is ready; finally runs post even if returning res threw.
			return p.map(new F.Function<Result, Result>() {
				@Override
				public Result apply(Result res) {
					try {
						return res;
					} finally {
						prePost.post();
					}
				}
			});
		}
		// For a Scala promise, post() runs once the future completes, and a failure is the
		// transaction's error.
		if (result instanceof Promise) {
			try {
				Promise p = (Promise) result;
				// The callback runs on Scala's global execution context, separate from the request
				// thread.
				p.future().onComplete(new AbstractFunction1<Try, Object>() {
					public Object apply(Try t) {
						if (t.isFailure())
							ctx.exception = (Throwable) t.failed().get();
						prePost.post();
						return null;
					}
				}, ExecutionContext$.MODULE$.global());
				return p.future();
			} catch (Exception e) {
				// If registering the callback fails, control falls through to the synchronous post
				// below and the original result is returned.
				e.printStackTrace();
			}
		}
		// Synchronous results, and anything other than the two promise types, end the trace at
		// once.
		prePost.post();
		return result;
	}

	@Override
	public Object rejectUrl(String url) {
		return Controller.redirect(url);
	}

	@Override
	public Object rejectText(String message) {
		return Controller.ok(message);
	}

	@Override
	public Object rejectHtml(String html) {
		// Uses the same call as rejectText, so HTML is sent through ok(String) like plain text.
		return Controller.ok(html);
	}

	@Override
	public String toString() {
		return this.getClass().getName();
	}

}
