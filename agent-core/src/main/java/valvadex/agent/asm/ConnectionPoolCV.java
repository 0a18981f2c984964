/*
 * Makes each constructor of a pool class report the new instance to ConPool.regist together with
 * the pool key given when the visitor was built. Other methods pass through untouched.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.trace.ConPool;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * Registers every instance of a connection-pool class with ConPool under the pool key, at each
 * normal return of its constructors.
 */
class ConnectionPoolCV extends ClassVisitor implements Opcodes {
	/**
	 * The slash-form name that INVOKESTATIC needs as the owner.
	 */
	private static final String CONPOOL = Type.getInternalName(ConPool.class);
	private static final String SIGNATURE = "(Ljava/lang/String;Ljava/lang/Object;)V";

	private String key;

	public ConnectionPoolCV(ClassVisitor cv, String key) {
		super(IASM.API, cv);
		this.key = key;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || !"<init>".equals(name))
			return mv;
		return new MethodVisitor(IASM.API, mv) {
			@Override
			public void visitInsn(int opcode) {
				// Only the normal return is hooked, so an instance whose constructor throws is
				// never registered; a constructor that delegates through this(...) registers the
				// instance once in each constructor that returns.
				if (opcode == RETURN) {
					AsmUtil.PUSH(mv, key);
					mv.visitVarInsn(ALOAD, 0);
					// Stack order is key then instance, matching (String, Object).
					mv.visitMethodInsn(INVOKESTATIC, CONPOOL, "regist", SIGNATURE, false);
				}
				super.visitInsn(opcode);
			}
		};
	}
}
