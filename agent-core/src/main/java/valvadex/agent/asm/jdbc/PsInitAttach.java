/*
 * Before each normal return of a method with a String argument, calls prepareInitAttach(this, sql)
 * on the trace class. When getStringIdx gives a negative index, nothing is added.
 */
package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

public class PsInitAttach extends LocalVariablesSorter implements Opcodes {
	private static final String TRACESQL = JdbcAsm.TRACE_SQL;

	private static final String METHOD = "prepareInitAttach";
	private static final String SIGNATURE = "(Ljava/lang/Object;Ljava/lang/String;)V";

	public PsInitAttach(int access, String desc, MethodVisitor mv, String owner) {
		super(IASM.API, access, desc, mv);
		this.strArgIdx = AsmUtil.getStringIdx(access, desc);
	}

	/**
	 * This initializer runs right after super(...) and before the constructor body's assignment,
	 * so it does not overwrite the computed index.
	 */
	private int strArgIdx = -1;

	public void visitInsn(int opcode) {
		if (strArgIdx >= 0 && opcode >= IRETURN && opcode <= RETURN) {
			mv.visitVarInsn(ALOAD, 0);
			// The slot is read at return time, so a value reassigned in the method body is the one
			// passed.
			mv.visitVarInsn(ALOAD, strArgIdx);
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, METHOD, SIGNATURE, false);
		}
		mv.visitInsn(opcode);
	}

}
