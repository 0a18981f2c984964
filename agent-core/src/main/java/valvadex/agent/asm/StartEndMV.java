package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Shape shared by the start/end hooks: the start call's result (the "stat") is kept in a new
 * local; every return calls the end hook; a catch-all handler passes the throwable to the error
 * hook and rethrows it. Not for constructors, where a handler cannot cover the super() call.
 */
abstract class StartEndMV extends LocalVariablesSorter implements Opcodes {
	protected final Type[] paramTypes;
	protected final Type returnType;
	protected final boolean isStatic;
	protected int statIdx;
	private Label startFinally = new Label();

	StartEndMV(int access, String desc, MethodVisitor mv) {
		super(IASM.API, access, desc, mv);
		this.paramTypes = Type.getArgumentTypes(desc);
		this.returnType = Type.getReturnType(desc);
		this.isStatic = AsmUtil.isStatic(access);
	}

	/**
	 * Pushes the stat.
	 */
	protected abstract void onStart();

	/**
	 * Before a return instruction; the return value, if any, is on the stack and must stay there.
	 */
	protected abstract void onReturn(int opcode);

	protected abstract void onThrow(int errIdx);

	/**
	 * After the stat is stored, before the protected range starts.
	 */
	protected void afterStart() {
	}

	@Override
	public void visitCode() {
		super.visitCode();
		// The stat is produced and stored before startFinally is placed. A throw from the start
		// hook is therefore not caught here, and the end hook never sees an unset stat.
		onStart();
		statIdx = newLocal(Type.getType(Object.class));
		// This is written straight to mv because newLocal already returns the remapped slot. Going
		// through this visitor would remap it a second time.
		mv.visitVarInsn(ASTORE, statIdx);
		afterStart();
		mv.visitLabel(startFinally);
	}

	@Override
	public void visitInsn(int opcode) {
		// IRETURN through RETURN are the six return opcodes. ATHROW is left to the catch-all
		// handler.
		if (opcode >= IRETURN && opcode <= RETURN) {
			onReturn(opcode);
		}
		mv.visitInsn(opcode);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		Label endFinally = new Label();
		// A null type catches every throwable. The range covers the whole original body plus the
		// code added at each return.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		// One copy is stored for onThrow, and the other stays on the stack for the rethrow.
		mv.visitInsn(DUP);
		int errIdx = newLocal(Type.getType(Throwable.class));
		mv.visitVarInsn(ASTORE, errIdx);
		onThrow(errIdx);
		mv.visitInsn(ATHROW);
		mv.visitMaxs(maxStack + 8, maxLocals + 2);
	}
}
