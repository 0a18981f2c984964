/*
 * Abstracts an HTTP request, with servlet-style accessors for headers, parameters, URI/URL,
 * method, query string, content type and remote address, plus getWClientId.
 */
package valvadex.agent.api.trace;

import java.util.Enumeration;

public interface Request {

    Enumeration getHeaderNames();

    Enumeration getParameterNames();

    String getHeader(String name);

    String getParameter(String name);

    String getRequestURI();

    StringBuffer getRequestURL();

    String getMethod();

    String getQueryString();

    String getContentType();

    String getRemoteAddr();

    void setCharacterEncoding(String encoding);

    long getWClientId();

}
