/*
 * Carries one error occurrence from where it is caught to StatError: the exception, its message,
 * the service hash, an attached SQL or HTTP-call hash, a status and a level. build or buildSimple
 * turns the class name and message into hashes and registers their texts with DataTextAgent.ERROR.
 * StatError then keys on those hashes and writes the combined code back into txErrorCode.
 */
package valvadex.agent.stat;

import java.sql.SQLException;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;
import valvadex.util.SystemUtil;

public class ErrorArg {
	public Throwable exception;
	public String className;
	public int classNameHash;
	public String message;
	public int messageHash;
	public int serviceHash;
	public byte appendType;
	public int appendHash;
	public long txErrorCode;
	public int status;
	public byte level = 20;
	/**
	 * appendSql sets type 2 and appendHttpc sets type 4; both overwrite any earlier append.
	 */
	public void appendSql(int hash) {
		appendType = 2;
		appendHash = hash;
	}
	public void appendHttpc(int hash) {
		appendType = 4;
		appendHash = hash;
	}
	/**
	 * Only the first error reaches the context and its profile; later ones just take the service
	 * hash.
	 */
	public void setTraceCtx(TraceContext ctx) {
		if (ctx != null) {
			this.serviceHash = ctx.service_hash;
			if (ctx.error == null) {
				ctx.error = this;
				ctx.profile(this);
			}
		}
	}
	/**
	 * Requires a non-null exception. It returns true when the class is in the valvadex. package.
	 * Such a name is cut to its last segment, e.g. a.b.Foo becomes Foo. It becomes Foo(status)
	 * when the exception is one of the two shared httpc or status instances.
	 */
	boolean build() {
		if (message != null) {
			message = StringUtil.trimEmpty(message);
			message = StringUtil.truncate(message, 200);
			messageHash = HashUtil.hash(message);
			DataTextAgent.ERROR.add(messageHash, message);
		}
		className = exception.getClass().getName();
		boolean isValvadex = className.startsWith("valvadex.");
		if (isValvadex) {
			// logger, tracecontext에서 직접 넣어주는 오류는 클래스이름을 축약해준다. 접두어로 valvadex. 을 사용하므로
			// 기본 패키지 제거 및 status를 추가해준다.
			className = className.substring(className.lastIndexOf(".") + 1);
			if (exception == VALVADEX_ERROR.httpc_error) {
				className += "(" + status + ")";
			}
			if (exception == VALVADEX_ERROR.status_error) {
				className += "(" + status + ")";
			}
		}
		// The SQL vendor error code is appended only when IS_JAVA_OVER9 is false.
		if (!SystemUtil.IS_JAVA_OVER9() && (exception instanceof SQLException)) {
			className += "(" + ((SQLException) exception).getErrorCode() + ")";
		}
		classNameHash = HashUtil.hash(className);
		DataTextAgent.ERROR.add(classNameHash, className);
		return isValvadex;
	}
	/**
	 * Does not read exception, so it works when only className and message were filled in; a null
	 * className leaves classNameHash as set by the caller.
	 */
	void buildSimple() {
		if (message != null) {
			message = StringUtil.trimEmpty(message);
			message = StringUtil.truncate(message, 200);
			messageHash = HashUtil.hash(message);
			DataTextAgent.ERROR.add(messageHash, message);
		}
		if (className != null) {
			classNameHash = HashUtil.hash(className);
			DataTextAgent.ERROR.add(classNameHash, className);
		}
	}
}
