/*
 * Base visitor for statement execute methods. At entry it calls start on the trace class and keeps
 * the returned stat object in a new local. Subclasses read statIdx at each return. visitMaxs
 * appends a catch-all handler over the whole body that passes the throwable and stat to end, then
 * rethrows it.
 */
package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.IASM;
import valvadex.agent.boot.AgentBoot;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

public class PsCommon extends LocalVariablesSorter implements Opcodes {
	private String owner;

	public PsCommon(int access, String desc, String owner, MethodVisitor mv) {
		super(IASM.API, access, desc, mv);
		this.owner = owner;

	}

	protected Label startFinally = new Label();
	/**
	 * Assigned in visitCode, so it is valid only once the body is being visited.
	 */
	protected int statIdx;

	protected static final String TRACESQL = JdbcAsm.TRACE_SQL;

	protected static final String START_METHOD = "start";
	protected static final String START_SIGNATURE = "(Ljava/lang/Object;)Ljava/lang/Object;";

	protected static final String START_SIGNATURE4Pre = "(Ljava/lang/Object;Lvalvadex/agent/trace/SqlParameter;)Ljava/lang/Object;";

	protected static final String END_ERROR = "end";
	protected static final String END_SIGNATURE_ERROR = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";

	@Override
	public void visitCode() {
		// stat = TraceSQL.start(this[, this.param])
		mv.visitVarInsn(ALOAD, 0);

		// Under pre_main, the two-argument start also receives the SqlParameter field, which must
		// then exist on owner.
		if (AgentBoot.pre_main) {
			mv.visitVarInsn(ALOAD, 0); // this
			mv.visitFieldInsn(GETFIELD, owner, JdbcAsm.PSTMT_PARAM_FIELD, "Lvalvadex/agent/trace/SqlParameter;");
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, START_METHOD, START_SIGNATURE4Pre, false);
		} else {
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, START_METHOD, START_SIGNATURE, false);
		}

		// newLocal gives a slot that LocalVariablesSorter keeps apart from the method's own
		// remapped locals, so original code cannot overwrite stat.
		statIdx = this.newLocal(Type.getType(Object.class));
		mv.visitVarInsn(ASTORE, statIdx);
		mv.visitLabel(startFinally);
		mv.visitCode();
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {

		Label endFinally = new Label();
		// The range begins after stat is stored, so the handler always sees an initialized stat. A
		// null type catches every Throwable.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		// DUP leaves a copy of the exception on the stack for the final ATHROW after the stored
		// copy is passed to end.
		mv.visitInsn(Opcodes.DUP);
		int errIdx = this.newLocal(Type.getType(Throwable.class));
		mv.visitVarInsn(Opcodes.ASTORE, errIdx);
		mv.visitVarInsn(Opcodes.ALOAD, statIdx);
		mv.visitVarInsn(Opcodes.ALOAD, errIdx);
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRACESQL, END_ERROR, END_SIGNATURE_ERROR, false);
		mv.visitInsn(ATHROW);

		// Adds headroom for the injected stack use and for the two extra locals, stat and the
		// error.
		mv.visitMaxs(maxStack + 8, maxLocals + 2);
	}

}
