/*
 * Routes the result of getUpdateCount through TraceSQL. It needs no locals or stat, only the int
 * already on the stack at each IRETURN, so a plain MethodVisitor is enough.
 */
package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * getUpdateCount(): the count is passed through TraceSQL.incUpdateCount(int), which returns it
 * unchanged.
 */
public class UpdateCountMV extends MethodVisitor implements Opcodes {
	private static final String TRACESQL = JdbcAsm.TRACE_SQL;

	public UpdateCountMV(MethodVisitor mv) {
		super(IASM.API, mv);
	}

	@Override
	public void visitInsn(int opcode) {
		if (opcode == IRETURN) {
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "incUpdateCount", "(I)I", false);
		}
		mv.visitInsn(opcode);
	}
}
