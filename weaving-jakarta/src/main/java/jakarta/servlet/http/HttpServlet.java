/*
 * Wraps servlet dispatch in a trace. An HTTP request and response pair starts a TraceContext
 * through HttpMain, HttpMain.reject decides whether the call goes on, and endTrace closes the
 * trace with any failure that was thrown.
 */
package jakarta.servlet.http;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.jakarta.HttpMain;
import valvadex.agent.trace.TraceContext;

@Weaving
public abstract class HttpServlet {

	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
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
			// reject also runs for non-HTTP calls, where ctx, request and response are all null;
			// the call goes on only when it returns null.
			if (HttpMain.reject(ctx, request, response) == null)
				OriginMethod.callServletException();
		} catch (ServletException e) {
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
			if(request!=null) HttpMain.endTrace(ctx, request, response,err);
		}
	}

}
