/*
 * Times the methods of a connection source that hand out a java.sql.Connection. DbcOpenCV narrows
 * HookCV's method choice to methods with that return type. DbcOpenMV builds on StartEndMV: onStart
 * makes the start call, whose result is read back through statIdx by onReturn and onThrow. On
 * return the connection passes through dbcOpenEnd and is replaced by whatever that call returns.
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxMethod;
import valvadex.agent.asm.jdbc.JdbcAsm;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * Connection opening: the methods of mset that return java.sql.Connection are measured with
 * stat = TraceSQL.dbcOpenStart(hash, name, this); the connection returned passes through
 * dbcOpenEnd(conn, stat), which may wrap it; a throw goes to dbcOpenError(stat, thr).
 */
class DbcOpenCV extends HookCV {
	DbcOpenCV(ClassVisitor cv, HookingSet mset, String className) {
		super(cv, mset, className);
	}

	@Override
	protected boolean accept(int access, String name, String desc) {
		// Both HookCV's rule (not a constructor or initialiser, and listed in mset) and a
		// Connection return type are required.
		return super.accept(access, name, desc) && desc.endsWith(")Ljava/sql/Connection;");
	}

	@Override
	protected MethodVisitor wrap(int access, String name, String desc, MethodVisitor mv) {
		Logger.println("BCI", "dbc-open: " + className + "." + name + desc);
		return new DbcOpenMV(access, desc, mv, fullName(name, desc));
	}

	static class DbcOpenMV extends StartEndMV {
		private static final String TRACESQL = JdbcAsm.TRACE_SQL;

		private String fullName;
		private int hash;

		DbcOpenMV(int access, String desc, MethodVisitor mv, String fullName) {
			super(access, desc, mv);
			this.fullName = fullName;
			// The name is registered once, when the method is woven; the resulting int is then
			// embedded as a constant in the woven code.
			this.hash = TxMethod.addMethodName(fullName);
		}

		@Override
		protected void onStart() {
			AsmUtil.PUSH(mv, hash);
			AsmUtil.PUSH(mv, fullName);
			AsmUtil.loadThis(mv, isStatic);
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "dbcOpenStart", "(ILjava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;",
					false);
		}

		@Override
		protected void onReturn(int opcode) {
			// A method returning Connection exits normally only through ARETURN; the guard leaves
			// any other opcode alone.
			if (opcode != ARETURN)
				return;
			// The connection is already on the stack, so with stat pushed after it the call
			// receives (conn, stat).
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "dbcOpenEnd",
					"(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false);
			// dbcOpenEnd returns Object, and the method's ARETURN must hand back a Connection, so
			// the cast keeps the bytecode verifiable.
			mv.visitTypeInsn(CHECKCAST, "java/sql/Connection");
		}

		@Override
		protected void onThrow(int errIdx) {
			// The error path passes stat and the caught throwable held in errIdx.
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitVarInsn(ALOAD, errIdx);
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "dbcOpenError", "(Ljava/lang/Object;Ljava/lang/Throwable;)V",
					false);
		}
	}
}
