/*
 * Builds the class visitor for start-only trace-helper hooks. When method hooking is on and find
 * returns a HookingSet for the class, each selected method is wrapped in TraceHelperExtMV so that
 * traceHelperStart runs at entry; otherwise the incoming visitor is returned unchanged.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * For the methods of hook_trace_helper_start_patterns: traceHelperStart(class, method, desc, this, args) at entry.
 */
public class TraceHelperStartASM extends PatternASM {

	public TraceHelperStartASM() {
		super(ConfHook.hook_trace_helper_start_patterns, "", "");
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc classDesc) {
		if (!ConfHook.hook_methods_enabled)
			return cv;
		HookingSet mset = find(className, classDesc);
		if (mset == null)
			return cv;
		return new HookCV(cv, mset, className) {
			@Override
			protected MethodVisitor wrap(int access, String name, String desc, MethodVisitor mv) {
				// The last two flags, true and false, keep the entry call and drop the per-return
				// call; className is in slash form here and TraceHelperExtMV converts it.
				return new TraceHelperExtMV(access, desc, mv, Type.getArgumentTypes(desc), AsmUtil.isStatic(access),
						className, name, desc, true, false);
			}
		};
	}
}
