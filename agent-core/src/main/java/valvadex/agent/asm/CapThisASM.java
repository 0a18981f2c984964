/*
 * Reports each object built by the constructors matched by hook_constructor_patterns. Only
 * constructors of target classes are accepted. Each of their plain RETURN instructions is preceded
 * by a static capThis call carrying the class, the constructor descriptor and the new instance.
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

/**
 * Records each object built by the constructors of hook_constructor_patterns:
 * capThis(class, desc, this) before each return of the constructor.
 */
public class CapThisASM extends PatternASM {
	private static final String TRACEMAIN = (Configure.PLAY2_ENABLED ? TraceMainAsync.class.getName()
			: TraceMain.class.getName()).replace('.', '/');
	private static final String SIGNATURE = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)V";

	public CapThisASM() {
		super(ConfHook.hook_constructor_patterns, "", "");
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc classDesc) {
		HookingSet mset = find(className, classDesc);
		if (mset == null)
			return cv;
		return new HookCV(cv, mset, className) {
			@Override
			protected boolean accept(int access, String name, String desc) {
				// The method set must list "<init>" with this descriptor; unlike the default
				// HookCV filter, constructors are the only methods accepted here.
				return "<init>".equals(name) && mset.isA(name, desc);
			}

			@Override
			protected MethodVisitor wrap(int access, String name, final String desc, MethodVisitor mv) {
				return new MethodVisitor(IASM.API, mv) {
					@Override
					public void visitInsn(int opcode) {
						// Constructors are void, so RETURN is their only normal exit; a
						// constructor that throws reports nothing.
						if (opcode == RETURN) {
							AsmUtil.PUSH(mv, className.replace('/', '.'));
							AsmUtil.PUSH(mv, desc);
							// Slot 0 of a constructor is the instance, which has been initialised
							// by the time a RETURN is reached.
							mv.visitVarInsn(ALOAD, 0);
							mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "capThis", SIGNATURE, false);
						}
						super.visitInsn(opcode);
					}
				};
			}
		};
	}
}
