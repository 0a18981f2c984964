/*
 * Prepends a throttle check to a Play action method. The hook calls TracePlay2.reject with the
 * method's full name and stores the result in a fresh local. When that result is non-null, the
 * method returns it right away, so the original body never runs.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.trace.TracePlay2;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class Play2RejectMV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACEMAIN = TracePlay2.class.getName().replace('.', '/');
	private static final String START_METHOD = "reject";
	private static final String START_SIGNATURE = "(Ljava/lang/String;)Ljava/lang/Object;";
	private int statIdx;
	private String fullname;

	public Play2RejectMV(int access, String desc, MethodVisitor mv, String fullname) {
		super(IASM.API, access, desc, mv);
		this.fullname = fullname;
	}

	@Override
	public void visitCode() {
		AsmUtil.PUSH(mv, fullname);
		mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, START_METHOD, START_SIGNATURE, false);
		
		// a non-null reject result is returned immediately as the action's Result
		statIdx = newLocal(Type.getType(Object.class));
		Label end=new Label();
		mv.visitVarInsn(ASTORE, statIdx);
		mv.visitVarInsn(ALOAD, statIdx);
		mv.visitJumpInsn(IFNULL, end);
		mv.visitVarInsn(ALOAD,  statIdx);
		// The cast is needed for the verifier, because reject is declared to return Object while
		// the method returns play.mvc.Result.
		mv.visitTypeInsn(CHECKCAST, "play/mvc/Result");
		mv.visitInsn(ARETURN);
		
		// A null result jumps here, which is where the method's own instructions begin.
		mv.visitLabel(end);
		
		super.visitCode();
	}

}
