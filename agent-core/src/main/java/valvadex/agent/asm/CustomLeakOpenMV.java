/*
 * Method adapter that inserts a static customOpen(String) call at the start of the method, passing
 * the configured method string. The call goes to TraceSQLAsync when Configure.PLAY2_ENABLED is set
 * and to TraceSQL otherwise.
 */
package valvadex.agent.asm;

import valvadex.agent.Configure;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.agent.trace.sql.TraceSQLAsync;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class CustomLeakOpenMV extends LocalVariablesSorter implements Opcodes {
	/**
	 * This is resolved once, when the class initializes, so a later change to PLAY2_ENABLED does
	 * not switch the target.
	 */
	private static final String TRACE_SQL = Configure.PLAY2_ENABLED
			? TraceSQLAsync.class.getName().replace('.', '/')
			: TraceSQL.class.getName().replace('.', '/');

	private static final String METHOD = "customOpen";
	private static final String SIGNATURE = "(Ljava/lang/String;)V";

	private String method;

	public CustomLeakOpenMV(int access, String desc, MethodVisitor mv, String method) {
		super(IASM.API, access, desc, mv);
		this.method = method;
	}

	@Override
	public void visitCode() {
		AsmUtil.PUSH(mv, method);
		mv.visitMethodInsn(INVOKESTATIC, TRACE_SQL, METHOD, SIGNATURE, false);
		super.visitCode();
	}
}
