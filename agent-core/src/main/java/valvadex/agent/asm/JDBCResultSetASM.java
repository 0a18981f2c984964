/*
 * Instruments driver ResultSet classes so that each next() result and each close() are reported to
 * the SQL trace. The constructor builds a set of internal class names once, and reserved hands
 * that set on. transform wraps only classes in the set, and only while hook_dbsql_enabled is on.
 * Only next()Z and close()V bodies are rewritten; every other method passes through.
 */
package valvadex.agent.asm;

import java.util.HashSet;
import java.util.Set;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.jdbc.JdbcAsm;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * ResultSet classes of the common drivers (hook_jdbc_rs_default_enabled) and of
 * hook_jdbc_rs_classes: next() passes its result through TraceSQL.rsnext(hasNext, this) to count
 * fetched rows, and close() calls TraceSQL.rsclose(this) at entry.
 */
public class JDBCResultSetASM extends IASM implements Opcodes {
	/**
	 * Holds internal, slash-separated class names, matched exactly against className; a subclass
	 * of a listed class is not matched unless it is listed too.
	 */
	private Set<String> target = new HashSet<String>();

	public JDBCResultSetASM() {
		if (ConfHook.hook_jdbc_rs_default_enabled) {
			String[] defaults = { "com/mysql/jdbc/ResultSetImpl", "com/mysql/cj/jdbc/result/ResultSetImpl",
					"oracle/jdbc/driver/OracleResultSetImpl", "oracle/jdbc/driver/ForwardOnlyResultSet",
					"oracle/jdbc/driver/InsensitiveScrollableResultSet", "org/postgresql/jdbc/PgResultSet",
					"org/h2/jdbc/JdbcResultSet", "com/microsoft/sqlserver/jdbc/SQLServerResultSet",
					"org/hsqldb/jdbc/JDBCResultSet", "org/apache/derby/impl/jdbc/EmbedResultSet" };
			for (int i = 0; i < defaults.length; i++) {
				target.add(defaults[i]);
			}
		}
		target.addAll(HookingSet.getHookingClassSet(ConfHook.hook_jdbc_rs_classes));
	}

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!ConfHook.hook_dbsql_enabled || !target.contains(className))
			return cv;
		return new ClassVisitor(IASM.API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Static, abstract and native methods are left alone because they have no receiver
				// or no body to weave into. A null visitor has nothing to wrap.
				if (mv == null || (access & (ACC_STATIC | ACC_ABSTRACT | ACC_NATIVE)) != 0)
					return mv;
				if ("next".equals(name) && "()Z".equals(desc)) {
					return new MethodVisitor(IASM.API, mv) {
						@Override
						public void visitInsn(int opcode) {
							// At each IRETURN the boolean result is already on the stack. Pushing
							// this and calling rsnext(Z, Object)Z replaces that boolean with
							// rsnext's return, so the method returns whatever rsnext yields. For
							// example, a driver returning true actually returns rsnext(true,
							// this).
							if (opcode == IRETURN) {
								mv.visitVarInsn(ALOAD, 0);
								mv.visitMethodInsn(INVOKESTATIC, JdbcAsm.TRACE_SQL, "rsnext", "(ZLjava/lang/Object;)Z",
										false);
							}
							super.visitInsn(opcode);
						}
					};
				}
				if ("close".equals(name) && "()V".equals(desc)) {
					return new MethodVisitor(IASM.API, mv) {
						@Override
						public void visitCode() {
							// The call goes after super.visitCode, so it is the first thing
							// close() runs, before the driver's own closing logic.
							super.visitCode();
							mv.visitVarInsn(ALOAD, 0);
							mv.visitMethodInsn(INVOKESTATIC, JdbcAsm.TRACE_SQL, "rsclose", "(Ljava/lang/Object;)V", false);
						}
					};
				}
				return mv;
			}
		};
	}
}
