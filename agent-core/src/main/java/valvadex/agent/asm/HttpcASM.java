/*
 * Wraps outgoing HTTP client calls with start and end trace calls. The constructor adds fixed
 * entry points of known clients to the exact method set, next to the configured patterns, supers
 * and interfaces. transform then wraps every accepted method of a matching class with HttpcMV.
 * HttpcMV passes class, method, descriptor, receiver and boxed arguments to startHttpc. At each
 * exit it passes stat together with the boxed return value or the throwable to endHttpc.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.TraceHttpc;
import valvadex.agent.trace.TraceHttpcAsync;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * Outgoing HTTP calls: HttpURLConnection (JDK, and WebLogic's unless switched off), Apache
 * HttpClient 4 and commons-httpclient 3, plus hook_httpc_patterns/supers/interfaces. Each call is
 * startHttpc(class, method, desc, this, args) / endHttpc(stat, returnValue, thr).
 */
public class HttpcASM extends PatternASM {

	public HttpcASM() {
		super(ConfHook.hook_httpc_patterns, ConfHook.hook_httpc_supers, ConfHook.hook_httpc_interfaces);
		// The JDK connection is hooked only when ConfHook.HttpURLConnection is set; the WebLogic
		// one has its own switch.
		if (ConfHook.HttpURLConnection)
			AsmUtil.add(exact, "sun/net/www/protocol/http/HttpURLConnection", "getInputStream()Ljava/io/InputStream;");
		if (ConfHook.HttpURLConnection_weblogic)
			AsmUtil.add(exact, "weblogic/net/http/HttpURLConnection", "getInputStream()Ljava/io/InputStream;");
		// The parameter list shared by the HttpClient 4 execute/doExecute signatures below.
		String hc4 = "(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)";
		AsmUtil.add(exact, "org/apache/http/impl/client/InternalHttpClient",
				"doExecute" + hc4 + "Lorg/apache/http/client/methods/CloseableHttpResponse;");
		AsmUtil.add(exact, "org/apache/http/impl/client/MinimalHttpClient",
				"doExecute" + hc4 + "Lorg/apache/http/client/methods/CloseableHttpResponse;");
		// 4.0 to 4.2 do the work in execute, 4.3 and later in doExecute
		AsmUtil.add(exact, "org/apache/http/impl/client/AbstractHttpClient", "execute" + hc4 + "Lorg/apache/http/HttpResponse;");
		// Both forms are listed for AbstractHttpClient, so whichever one a given HttpClient 4
		// build declares gets matched.
		AsmUtil.add(exact, "org/apache/http/impl/client/AbstractHttpClient",
				"doExecute" + hc4 + "Lorg/apache/http/client/methods/CloseableHttpResponse;");
		// commons-httpclient 3 entry point; it returns the int status, which the return hook
		// boxes.
		AsmUtil.add(exact, "org/apache/commons/httpclient/HttpClient",
				"executeMethod(Lorg/apache/commons/httpclient/HostConfiguration;Lorg/apache/commons/httpclient/HttpMethod;Lorg/apache/commons/httpclient/HttpState;)I");
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc classDesc) {
		HookingSet mset = find(className, classDesc);
		if (mset == null)
			return cv;
		return new HookCV(cv, mset, className) {
			@Override
			protected MethodVisitor wrap(int access, String name, String desc, MethodVisitor mv) {
				Logger.println("BCI", "httpc: " + className + "." + name + desc);
				// Every accepted method of a matching class, pattern-listed or exact, gets the
				// same start/end hook.
				return new HttpcMV(access, desc, mv, className, name);
			}
		};
	}

	static class HttpcMV extends StartEndMV {
		/**
		 * Chosen once, by the same PLAY2_ENABLED switch as the trace main classes.
		 */
		private static final String TRACEHTTPC = (Configure.PLAY2_ENABLED ? TraceHttpcAsync.class.getName()
				: TraceHttpc.class.getName()).replace('.', '/');
		private static final String START_SIGNATURE = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;";
		private static final String END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V";

		private String className;
		private String methodName;
		private String desc;

		HttpcMV(int access, String desc, MethodVisitor mv, String className, String methodName) {
			super(access, desc, mv);
			// Stored dotted once per method, not converted for each call.
			this.className = className.replace('/', '.');
			this.methodName = methodName;
			this.desc = desc;
		}

		@Override
		protected void onStart() {
			AsmUtil.PUSH(mv, className);
			AsmUtil.PUSH(mv, methodName);
			AsmUtil.PUSH(mv, desc);
			AsmUtil.loadThis(mv, isStatic);
			AsmUtil.loadArgArray(mv, paramTypes, isStatic);
			mv.visitMethodInsn(INVOKESTATIC, TRACEHTTPC, "startHttpc", START_SIGNATURE, false);
		}

		@Override
		protected void onReturn(int opcode) {
			// A boxed copy of the return value goes on top, e.g. Integer 200 for executeMethod;
			// SWAP then puts stat below it, giving (stat, value, null).
			AsmUtil.dupReturnBoxed(mv, returnType, opcode);
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitInsn(SWAP);
			mv.visitInsn(ACONST_NULL);
			mv.visitMethodInsn(INVOKESTATIC, TRACEHTTPC, "endHttpc", END_SIGNATURE, false);
		}

		@Override
		protected void onThrow(int errIdx) {
			// On a throw the return value is null and the throwable comes from errIdx.
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitInsn(ACONST_NULL);
			mv.visitVarInsn(ALOAD, errIdx);
			mv.visitMethodInsn(INVOKESTATIC, TRACEHTTPC, "endHttpc", END_SIGNATURE, false);
		}
	}
}
