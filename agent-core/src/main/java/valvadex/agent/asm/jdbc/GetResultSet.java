/*
 * Wraps getResultSet so that the returned value first passes through getResultSet(Object) on the
 * trace class. The result is then cast back to java.sql.ResultSet.
 */
package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

public class GetResultSet extends LocalVariablesSorter implements Opcodes {

	private static final String TRACESQL = JdbcAsm.TRACE_SQL;

	public static final String END_METHOD = "getResultSet";
	public static final String END_SIGNATURE = "(Ljava/lang/Object;)Ljava/lang/Object;";

	public GetResultSet(int access, String desc, MethodVisitor mv, String owner, String name) {
		super(IASM.API, access, desc, mv);

	}

	public void visitInsn(int opcode) {
		if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
			// With the descriptor StatementCV selects, the value on the stack here is the
			// ResultSet about to be returned. The cast is required because the trace method
			// returns Object.
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRACESQL, END_METHOD, END_SIGNATURE, false);
			mv.visitTypeInsn(CHECKCAST, "java/sql/ResultSet");
		}
		mv.visitInsn(opcode);
	}
}
