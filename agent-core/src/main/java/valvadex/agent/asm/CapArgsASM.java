/*
 * Adds an argument-capturing call at the start of each method chosen by hook_args_patterns. find
 * yields the hooked method set for the class, or null when the class is not a target, in which
 * case the visitor is returned unchanged. HookCV then passes every accepted method with a body to
 * wrap. wrap's visitor emits, before the original first instruction, a static call that hands the
 * class, method, descriptor, receiver and boxed arguments to the trace entry class picked by
 * Configure.PLAY2_ENABLED.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.TraceMain;
import valvadex.agent.trace.TraceMainAsync;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * Records the arguments of the methods of hook_args_patterns at entry:
 * capArgs(class, method, desc, this, args).
 */
public class CapArgsASM extends PatternASM {
	/**
	 * Resolved once, when this class is initialised; the class picked must provide a static
	 * capArgs matching SIGNATURE.
	 */
	private static final String TRACEMAIN = (Configure.PLAY2_ENABLED ? TraceMainAsync.class.getName()
			: TraceMain.class.getName()).replace('.', '/');
	private static final String SIGNATURE = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)V";

	public CapArgsASM() {
		// Empty super and interface lists, so only the method patterns select targets.
		super(ConfHook.hook_args_patterns, "", "");
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc classDesc) {
		HookingSet mset = find(className, classDesc);
		if (mset == null)
			return cv;
		return new HookCV(cv, mset, className) {
			@Override
			protected MethodVisitor wrap(int access, final String name, final String desc, MethodVisitor mv) {
				// Argument types are taken from the descriptor once per method; loadArgArray needs
				// them to load and box each argument into the Object[].
				final Type[] args = Type.getArgumentTypes(desc);
				final boolean isStatic = AsmUtil.isStatic(access);
				return new MethodVisitor(IASM.API, mv) {
					@Override
					public void visitCode() {
						super.visitCode();
						// The class name is passed in dotted form, e.g. "com/acme/Foo" becomes
						// "com.acme.Foo".
						AsmUtil.PUSH(mv, className.replace('/', '.'));
						AsmUtil.PUSH(mv, name);
						AsmUtil.PUSH(mv, desc);
						// isStatic tells the helpers whether slot 0 holds this, which moves every
						// argument slot by one.
						AsmUtil.loadThis(mv, isStatic);
						AsmUtil.loadArgArray(mv, args, isStatic);
						// The five values were pushed in the order SIGNATURE lists them: class,
						// method, descriptor, receiver, argument array.
						mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "capArgs", SIGNATURE, false);
					}
				};
			}
		};
	}
}
