/*
 * Adapts an Akka HTTP request to the agent's Request interface so startHttpTx can read method,
 * path, query, content type and single headers. Header and parameter names are always empty,
 * parameters are always null, and the remote address is a fixed placeholder.
 */
package weaving.akkahttp;

import akka.http.javadsl.model.HttpHeader;
import akka.http.scaladsl.model.HttpRequest;

import java.util.Enumeration;
import java.util.Optional;

import valvadex.agent.Configure;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.util.EmptyEnumeration;

public class RequestWrapper implements Request {

	HttpRequest inner;
	
	public RequestWrapper(HttpRequest inner) {
		super();
		this.inner = inner;
	}

	public Enumeration getHeaderNames() {

		return new EmptyEnumeration();
	}

	public Enumeration getParameterNames() {
		return new EmptyEnumeration();
	}

	public String getHeader(String key) {
		// A null or empty Optional gives null; otherwise the header's value is returned.
		Optional<HttpHeader> r = inner.getHeader(key);
		return r==null || !r.isPresent()? null: r.get().value();
	}

	public String getParameter(String key) {
		return null;
	}

	public String getRequestURI() {
		// Path only, without the query string.
		return inner.getUri().path();
	}

	public StringBuffer getRequestURL() {

		// Holds only the path, with no scheme or host, so it matches getRequestURI rather than a
		// full URL.
		return new StringBuffer(inner.getUri().getPathString());
	}

	public String getMethod() {
		
		
		return inner.method().value();
	}

	/**
	 * Returns the raw query, or null when the URI has none.
	 */
	public String getQueryString() {
		return inner.getUri().rawQueryString().orElse(null);
	}

	public String getContentType() {
	
		// Akka keeps the Content-Type on the entity, not among the headers.
		return inner.entity().isKnownEmpty() ? null : inner.entity().contentType().value();
	}

	public String getRemoteAddr() {

		return "0.0.0.0";
	}

	public void setCharacterEncoding(String enc) {

	}
	Configure conf = Configure.getInstance();

	public long getWClientId() {
		// Always 0.
		return 0;
	}

}
