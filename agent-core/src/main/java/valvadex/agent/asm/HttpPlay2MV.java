/*
 * Method adapter that wraps a Play action method in start and end tracing. visitCode calls
 * TracePlay2.start with local slot 1 and keeps the result in a new local. Each normal return
 * passes the returned value and that local to end, then returns what end gives back, cast
 * according to the Play version. visitMaxs closes a catch-all handler over the body that calls
 * endThrow and rethrows. statIdx is set in visitCode and read by the later callbacks, so visitCode
 * must run first.
 */
package valvadex.agent.asm;

import valvadex.agent.trace.TracePlay2;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class HttpPlay2MV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACEMAIN = TracePlay2.class.getName().replace('.', '/');
	private static final String START = "start";
	private static final String START_SIGNATURE = "(Ljava/lang/Object;)Ljava/lang/Object;";
	private static final String END = "end";
	private static final String END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";
	private static final String END_THR = "endThrow";
	private static final String END_THR_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";

	/**
	 * This label is placed after the start call and its store, so an exception thrown by start
	 * itself is not routed to endThrow.
	 */
	private Label startFinally = new Label();

	private boolean isSuper;

	public HttpPlay2MV(int access, String desc, MethodVisitor mv, boolean isSuper) {
		super(IASM.API, access, desc, mv);
		this.isSuper = isSuper;
	}

	private int statIdx;

	@Override
	public void visitCode() {
		// Object stat = TracePlay2.start(playCtx);
		mv.visitVarInsn(ALOAD, 1);
		mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, START, START_SIGNATURE, false);
		statIdx = newLocal(Type.getType(Object.class));
		mv.visitVarInsn(ASTORE, statIdx);

		mv.visitLabel(startFinally);
		mv.visitCode();
	}

	/**
	 * This is read once from the valvadex.play2 system property. Any value not starting with 2.2
	 * or 2.5, including the empty default, emits no cast, so the method returns the plain Object
	 * that end gives back.
	 */
	private static String playVersion = System.getProperty("valvadex.play2", "");

	@Override
	public void visitInsn(int opcode) {
		if (opcode >= IRETURN && opcode <= RETURN) {
			// playResult = TracePlay2.end(playResult, stat);
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, END, END_SIGNATURE, false);

			// Superclass matches cast to Promise in version 2.2 and to CompletionStage in 2.5; the
			// anonymous builder returns a Future in both.
			if (playVersion.startsWith("2.2")) {
				if (isSuper) {
					mv.visitTypeInsn(CHECKCAST, "play/libs/F$Promise");
				} else {
					mv.visitTypeInsn(CHECKCAST, "scala/concurrent/Future");
				}
			} else if (playVersion.startsWith("2.5")) {
				if (isSuper) {
					mv.visitTypeInsn(CHECKCAST, "java/util/concurrent/CompletionStage");
				} else {
					mv.visitTypeInsn(CHECKCAST, "scala/concurrent/Future");
				}
			}
		}
		mv.visitInsn(opcode);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		Label endFinally = new Label();
		// The handler is registered in visitMaxs, after the body, so its range covers the whole
		// original body. The null type catches every Throwable.
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);

		// Throwable err = caught;
		// endThrow(stat, err);
		// throw err;

		mv.visitInsn(DUP);
		int errIdx = newLocal(Type.getType(Throwable.class));
		mv.visitVarInsn(ASTORE, errIdx);

		mv.visitVarInsn(ALOAD, statIdx);
		mv.visitVarInsn(ALOAD, errIdx);
		mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, END_THR, END_THR_SIGNATURE, false);
		mv.visitInsn(ATHROW);
		// Extra stack and two locals are added for the values pushed here and for the new stat and
		// err locals.
		mv.visitMaxs(maxStack + 8, maxLocals + 2);
	}
}
