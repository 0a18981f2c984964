/*
 * Wraps the request entry points of servlets, filters and filter chains. HttpServiceCV picks
 * instance methods with a body whose name and descriptor match service or one of the two doFilter
 * forms. HttpServiceMV opens the trace at entry and may end the request early through reject. It
 * closes the trace at each normal return and each throw.
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.trace.TraceMain;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Wraps the javax servlet entry points of a servlet, filter or filter chain: service(req, res),
 * doFilter(req, res, chain) and the chain's doFilter(req, res).
 */
class HttpServiceCV extends ClassVisitor implements Opcodes {
	private static final String SERVICE_DESC = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V";
	private static final String FILTER_DESC = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/FilterChain;)V";

	private String className;

	public HttpServiceCV(ClassVisitor cv, String className) {
		super(IASM.API, cv);
		this.className = className;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Abstract, native and static methods are skipped; excluding static also guarantees that
		// request and response sit in slots 1 and 2.
		if (mv == null || (access & (ACC_ABSTRACT | ACC_NATIVE | ACC_STATIC)) != 0)
			return mv;
		boolean service = "service".equals(name) && SERVICE_DESC.equals(desc);
		// doFilter with only (request, response) is the FilterChain form; the three-argument one
		// belongs to Filter.
		boolean filter = "doFilter".equals(name) && (FILTER_DESC.equals(desc) || SERVICE_DESC.equals(desc));
		if (!service && !filter)
			return mv;
		Logger.println("BCI", "http-service: " + className + "." + name);
		// The flag only decides which start call is emitted.
		return new HttpServiceMV(access, desc, mv, filter);
	}

	/**
	 * stat = startHttpService|startHttpFilter(req, res); a non-null reject(stat, req, res) returns at
	 * once (the request was answered and the transaction closed there); endHttpService(stat, thr) at
	 * every exit.
	 */
	static class HttpServiceMV extends StartEndMV {
		private static final String TRACEMAIN = TraceMain.class.getName().replace('.', '/');
		private static final String START_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";
		private static final String REJECT_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";
		private static final String END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";

		private boolean filter;

		HttpServiceMV(int access, String desc, MethodVisitor mv, boolean filter) {
			super(access, desc, mv);
			this.filter = filter;
		}

		@Override
		protected void onStart() {
			// Slot 0 is this, so slots 1 and 2 are request and response.
			mv.visitVarInsn(ALOAD, 1);
			mv.visitVarInsn(ALOAD, 2);
			mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, filter ? "startHttpFilter" : "startHttpService",
					START_SIGNATURE, false);
		}

		@Override
		protected void afterStart() {
			Label go = new Label();
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitVarInsn(ALOAD, 1);
			mv.visitVarInsn(ALOAD, 2);
			mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "reject", REJECT_SIGNATURE, false);
			mv.visitJumpInsn(IFNULL, go);
			// This RETURN goes straight to mv, not through this visitor's return handling, so no
			// endHttpService is emitted for it; all matched methods are void, so a bare RETURN is
			// valid.
			mv.visitInsn(RETURN);
			mv.visitLabel(go);
		}

		@Override
		protected void onReturn(int opcode) {
			// A normal exit ends the service with a null throwable.
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitInsn(ACONST_NULL);
			mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "endHttpService", END_SIGNATURE, false);
		}

		@Override
		protected void onThrow(int errIdx) {
			// A throw ends the service with the caught throwable.
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitVarInsn(ALOAD, errIdx);
			mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "endHttpService", END_SIGNATURE, false);
		}
	}
}
