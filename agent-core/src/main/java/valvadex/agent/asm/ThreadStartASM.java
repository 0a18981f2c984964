package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.asm.concurrent.FutureTaskCallMV;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceFutureTask;
import valvadex.lang.ChildTypes;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.util.StrMatch;

/**
 * With trace_thread_start_enabled, work handed to another thread stays in the transaction that
 * handed it over: Thread.start adds a step, and the task classes (FutureTask, which executors
 * wrap submitted work in, and the application's classes that extend Thread or implement Runnable
 * or Callable, limited to async_thread_match when set) get a context field, filled by their
 * constructors on the handing thread and attached while run/call runs.
 */
public class ThreadStartASM extends IASM implements Opcodes {
	public static final String FUTURE_TASK = "java/util/concurrent/FutureTask";

	static final byte THREAD = 1;
	static final byte RUNNABLE = 2;
	static final byte CALLABLE = 3;
	static final byte FUTURE = 4;
	static {
		ChildTypes.values.put(THREAD, "Thread");
		ChildTypes.values.put(RUNNABLE, "Runnable");
		ChildTypes.values.put(CALLABLE, "Callable");
		ChildTypes.values.put(FUTURE, "FutureTask");
	}

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass("java/lang/Thread");
	}

	public boolean isTarget(String className) {
		// Matches only the internal, slash-separated class name.
		return "java/lang/Thread".equals(className);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {

		// Read on every transform call; when off, Thread is passed on untouched.
		if (!ConfHook.trace_thread_start_enabled) {
			return cv;
		}
		if (isTarget(className)) {
			return new ThreadStartCV(cv, className, false);
		}
		// A field can only be added when the class is first defined.
		byte xtype = taskType(className, classDesc);
		if (xtype != 0 && classDesc.classBeingRedefined == null) {
			return new TaskCV(cv, className, xtype);
		}
		return cv;
	}

	private static byte taskType(String className, ClassDesc classDesc) {
		if (FUTURE_TASK.equals(className))
			return FUTURE;
		byte xtype = 0;
		if ("java/lang/Thread".equals(classDesc.superName)) {
			xtype = THREAD;
		} else if (classDesc.interfaces != null) {
			for (int i = 0; i < classDesc.interfaces.length && xtype == 0; i++) {
				if ("java/lang/Runnable".equals(classDesc.interfaces[i]))
					xtype = RUNNABLE;
				else if ("java/util/concurrent/Callable".equals(classDesc.interfaces[i]))
					xtype = CALLABLE;
			}
		}
		if (xtype == 0 || className.startsWith("java/") || className.startsWith("sun/"))
			return 0;
		StrMatch[] match = Configure.getInstance()._async_thread_match_set;
		if (match.length == 0)
			return xtype;
		String name = className.replace('/', '.');
		for (int i = 0; i < match.length; i++) {
			if (match[i].include(name))
				return xtype;
		}
		return 0;
	}

	/**
	 * Adds TraceFutureTask.CTX_FIELD; each constructor stores the current context in it before it
	 * returns, and run() (call() for a Callable) attaches it at entry (FutureTaskCallMV).
	 */
	static class TaskCV extends ClassVisitor {
		private final String className;
		private final byte xtype;

		TaskCV(ClassVisitor cv, String className, byte xtype) {
			super(IASM.API, cv);
			this.className = className;
			this.xtype = xtype;
		}

		@Override
		public void visitEnd() {
			super.visitField(ACC_PUBLIC | ACC_TRANSIENT | ACC_SYNTHETIC, TraceFutureTask.CTX_FIELD, CTX, null, null)
					.visitEnd();
			super.visitEnd();
		}

		@Override
		public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
			MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
			if (mv == null || (access & (ACC_STATIC | ACC_ABSTRACT | ACC_BRIDGE)) != 0)
				return mv;
			if ("<init>".equals(name)) {
				return new MethodVisitor(IASM.API, mv) {
					@Override
					public void visitInsn(int opcode) {
						if (opcode == RETURN) {
							mv.visitVarInsn(ALOAD, 0);
							mv.visitMethodInsn(INVOKESTATIC, MANAGER, "getLocalContext", "()" + CTX, false);
							mv.visitFieldInsn(PUTFIELD, className, TraceFutureTask.CTX_FIELD, CTX);
						}
						super.visitInsn(opcode);
					}
				};
			}
			boolean entry = xtype == CALLABLE ? "call".equals(name) && desc.startsWith("()")
					: "run".equals(name) && "()V".equals(desc);
			if (entry)
				return new FutureTaskCallMV(access, name, desc, mv, className, xtype);
			return mv;
		}
	}

	private static final String CTX = Type.getDescriptor(TraceContext.class);
	private static final String MANAGER = Type.getInternalName(TraceContextManager.class);
}
