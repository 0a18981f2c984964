/*
 * Applies the same trace bracket to filter chain dispatch. It starts a trace for HTTP traffic,
 * lets HttpMain.reject gate the call, and ends the trace with the recorded failure.
 */
package org.apache.catalina.core;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.jakarta.HttpMain;
import valvadex.agent.trace.TraceContext;

@Weaving
public class ApplicationFilterChain {
	public void doFilter(ServletRequest req, ServletResponse res) throws IOException, ServletException {
		HttpServletRequest request=null; 
		HttpServletResponse response=null; 
		TraceContext ctx=null; 
		Throwable err=null;		
		try {
			if(req instanceof HttpServletRequest && res instanceof HttpServletResponse){
				request = (HttpServletRequest) req;
				response = (HttpServletResponse) res;
				ctx = HttpMain.startTrace(request, response);
			}
			if (HttpMain.reject(ctx, request, response) == null)
				OriginMethod.callServletException();
		} catch (ServletException e) {
			// Each handler stores the exception and then rethrows it unchanged, so the finally
			// block can hand it to endTrace.
			err=e;
			throw e;
		} catch (IOException e) {
			err=e;
			throw e;
		} catch (RuntimeException e) {
			err=e;
			throw e;
		} catch (Error e) {
			err=e;
			throw e;
		} finally {
			// This is skipped for non-HTTP calls, because no trace was started for them.
			if(request!=null) HttpMain.endTrace(ctx, request, response,err);
		}
	}
}
