/*
 * A StartEndMV subclass that emits calls to the tracer's startMethod and endMethod. onStart pushes
 * the hash and name before the start call. onReturn and onThrow read the start result back from
 * local statIdx, and onThrow also loads the caught Throwable from errIdx. All values are fixed at
 * weave time, so only constants and locals are loaded at run time.
 */
package valvadex.agent.asm;

import valvadex.agent.Configure;
import valvadex.agent.api.trace.TxMethod;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.trace.TraceMain;
import valvadex.agent.trace.TraceMainAsync;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * A method step: stat = startMethod(hash, name); endMethod(stat, null) on return, endMethod(stat,
 * thr) on a throw. The name's hash is computed and its text registered once, at weave time.
 */
class MethodMV extends StartEndMV {
	/**
	 * In Play 2 mode the calls go to the async tracer class. The choice is fixed when this class
	 * is initialised.
	 */
	private static final String TRACEMAIN = (Configure.PLAY2_ENABLED ? TraceMainAsync.class.getName()
			: TraceMain.class.getName()).replace('.', '/');
	private static final String START_SIGNATURE = "(ILjava/lang/String;)Ljava/lang/Object;";
	private static final String END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";

	private String fullName;
	private int hash;

	MethodMV(int access, String desc, MethodVisitor mv, String fullName) {
		super(access, desc, mv);
		this.fullName = fullName;
		// addMethodName runs while the class is being woven, not at run time; the hash it returns
		// is embedded as a constant alongside the name text.
		this.hash = TxMethod.addMethodName(fullName);
	}

	@Override
	protected void onStart() {
		AsmUtil.PUSH(mv, hash);
		AsmUtil.PUSH(mv, fullName);
		mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "startMethod", START_SIGNATURE, false);
	}

	@Override
	protected void onReturn(int opcode) {
		mv.visitVarInsn(ALOAD, statIdx);
		mv.visitInsn(ACONST_NULL);
		mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "endMethod", END_SIGNATURE, false);
	}

	@Override
	protected void onThrow(int errIdx) {
		mv.visitVarInsn(ALOAD, statIdx);
		mv.visitVarInsn(ALOAD, errIdx);
		mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "endMethod", END_SIGNATURE, false);
	}
}
