/*
 * Hooks two Play error-handler methods so that a server error is reported to the Play tracing. The
 * reserved map ties each class to its method set. transform looks up the exact class name, then
 * hands each matching method that has a body to Play2ExceptionHandlerMV. The argument types,
 * static flag, class name, method name and descriptor go along with it.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * Play's server error handlers, whose first two arguments are the request and the Throwable: the
 * error ends the running Play transaction (TracePlay2.handleError).
 */
public class Play2ExceptionHandlerASM extends IASM implements Opcodes {
	/**
	 * Keyed by internal class name and looked up by exact name only, so a subclass that overrides
	 * one of these methods is not woven by this hook.
	 */
	private Map<String, HookingSet> reserved = new HashMap<String, HookingSet>();

	public Play2ExceptionHandlerASM() {
		AsmUtil.add(reserved, "play/api/http/DefaultHttpErrorHandler",
				"onServerError(Lplay/api/mvc/RequestHeader;Ljava/lang/Throwable;)Lscala/concurrent/Future;");
		// onError(Http.RequestHeader, Throwable); its return type differs between versions
		AsmUtil.add(reserved, "play/GlobalSettings", "onError");
	}

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(reserved.keySet());
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc classDesc) {
		final HookingSet mset = reserved.get(className);
		if (mset == null)
			return cv;
		return new ClassVisitor(IASM.API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Methods flagged by isSpecial or isNoBody pass through unchanged, as do methods
				// that isA does not match. For GlobalSettings, isA was given only the name
				// onError, so any onError descriptor matches.
				if (mv == null || AsmUtil.isSpecial(name) || AsmUtil.isNoBody(access) || !mset.isA(name, desc))
					return mv;
				return new Play2ExceptionHandlerMV(access, desc, mv, Type.getArgumentTypes(desc),
						AsmUtil.isStatic(access), className, name, desc);
			}
		};
	}
}
