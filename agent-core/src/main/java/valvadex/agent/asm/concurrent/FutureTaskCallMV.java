/*
 * At entry of a task's run or call method, reads the context field from this and passes it to
 * TraceFutureTask.attach before the original body runs. The work thus executes in the context that
 * the constructor stored earlier.
 */
package valvadex.agent.asm.concurrent;

import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.trace.TraceFutureTask;
import valvadex.lang.ChildTypes;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

public class FutureTaskCallMV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACEFUTURE = TraceFutureTask.class.getName().replace('.', '/');

	private static final String START_METHOD = "attach";
	private static final String START_SIGNATURE = "(Lvalvadex/agent/trace/TraceContext;)V";

	private String owner;

	public FutureTaskCallMV(int access, String name, String desc, MethodVisitor mv, String owner, byte xtype) {
		super(IASM.API, access, desc, mv);
		this.owner = owner;
		// The label comes from ChildTypes, which ThreadStartASM fills for the task kinds it passes
		// in.
		Logger.info("I104", ChildTypes.values.get(xtype) + ": " + owner + "." + desc);
	}

	@Override
	public void visitCode() {
		mv.visitVarInsn(ALOAD, 0);
		// The descriptor must match the one TaskCV uses when adding the field. The field is
		// resolved on owner, so it exists only where TaskCV added it.
		mv.visitFieldInsn(GETFIELD, owner, TraceFutureTask.CTX_FIELD, "Lvalvadex/agent/trace/TraceContext;");
		mv.visitMethodInsn(INVOKESTATIC, TRACEFUTURE, START_METHOD, START_SIGNATURE, false);
		mv.visitCode();
	}

}
