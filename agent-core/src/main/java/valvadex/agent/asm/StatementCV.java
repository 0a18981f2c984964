/*
 * Wraps selected methods of a JDBC Statement class with tracing visitors. visit records the
 * class's internal name, and visitMethod then picks a visitor by method name and descriptor.
 * getResultSet and getUpdateCount match on exact descriptors. executeBatch with no arguments gets
 * StExecuteBatch. execute, executeUpdate, executeQuery and executeBatch get their own visitors
 * when their first parameter is a String. Every other method is passed through unchanged.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.jdbc.GetResultSet;
import valvadex.agent.asm.jdbc.StExecute;
import valvadex.agent.asm.jdbc.StExecuteBatch;
import valvadex.agent.asm.jdbc.StExecuteQuery;
import valvadex.agent.asm.jdbc.StExecuteUpdate;
import valvadex.agent.asm.jdbc.UpdateCountMV;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

class StatementCV extends ClassVisitor implements Opcodes {
	private String owner;

	public StatementCV(ClassVisitor cv) {
		super(IASM.API, cv);
	}

	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		// The ClassVisitor protocol calls visit before any visitMethod, so owner is set before the
		// method visitors below receive it.
		this.owner = name;
		super.visit(version, access, name, signature, superName, interfaces);
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

		if ("getResultSet".equals(name) && desc.equals("()Ljava/sql/ResultSet;")) {
			return new GetResultSet(access, desc, mv, owner, name);
		} else if ("getUpdateCount".equals(name) && "()I".equals(desc)) {
			return new UpdateCountMV(mv);

		} else if ("executeBatch".equals(name) && desc.startsWith("()")) {
			return new StExecuteBatch(access, desc, mv, owner, name);
		} else if (desc.startsWith("(Ljava/lang/String;)")) {
			if (name.equals("execute")) {
				return new StExecute(access, desc, mv, owner, name);
			} else if (name.equals("executeUpdate")) {
				return new StExecuteUpdate(access, desc, mv, owner, name);
			} else if (name.equals("executeQuery")) {
				return new StExecuteQuery(access, desc, mv, owner, name);
			} else if (name.equals("executeBatch")) {
				return new StExecuteBatch(access, desc, mv, owner, name);
			} else {
				return mv;
			}
		}

		return mv;
	}

}
