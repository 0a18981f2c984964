package valvadex.agent.asm.jdbc;

import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * PsCommon for the Statement methods that take the SQL as first argument: the start call is
 * TraceSQL.start(this, sql).
 */
public class StCommon extends PsCommon {
	protected static final String START_SIGNATURE4St = "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;";

	public StCommon(int access, String desc, String owner, MethodVisitor mv) {
		super(access, desc, owner, mv);
	}

	@Override
	public void visitCode() {
		// Unlike PsCommon, the original visitCode comes first. start receives slot 1, so the SQL
		// must be the first argument.
		mv.visitCode();
		mv.visitVarInsn(ALOAD, 0);
		mv.visitVarInsn(ALOAD, 1);
		mv.visitMethodInsn(INVOKESTATIC, TRACESQL, START_METHOD, START_SIGNATURE4St, false);
		statIdx = newLocal(Type.getType(Object.class));
		mv.visitVarInsn(ASTORE, statIdx);
		mv.visitLabel(startFinally);
	}
}
