/*
 * Turns each matched method into the start and end of a service transaction. visitMethod hands a
 * method to ServiceMV only when all of these hold: a visitor exists, AsmUtil's special and no-body
 * tests fail, mset matches the name and descriptor, the access flag is enabled, and the name is
 * not in hook_service_ignore_methods. ServiceMV calls startService on entry and endService at each
 * exit.
 */
package valvadex.agent.asm;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.TraceMain;
import valvadex.agent.trace.TraceMainAsync;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Starts a (non-HTTP) service transaction in each method of mset, filtered by the
 * hook_service_access_* flags and hook_service_ignore_methods.
 */
class ServiceCV extends ClassVisitor implements Opcodes {
	/**
	 * In Play 2 mode the calls go to the async tracer class. The choice is fixed when this class
	 * is initialised.
	 */
	private static final String TRACEMAIN = (Configure.PLAY2_ENABLED ? TraceMainAsync.class.getName()
			: TraceMain.class.getName()).replace('.', '/');

	private HookingSet mset;
	private String className;

	public ServiceCV(ClassVisitor cv, HookingSet mset, String className) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || AsmUtil.isSpecial(name) || AsmUtil.isNoBody(access) || !mset.isA(name, desc))
			return mv;
		// The ignore list is matched by bare method name, so every overload of an ignored name is
		// skipped.
		if (!isAccessEnabled(access) || ConfHook.hook_service_ignore_methods.contains(name))
			return mv;
		Logger.println("BCI", "service: " + className + "." + name + desc);
		return new ServiceMV(access, desc, mv, className, name);
	}

	/**
	 * Flags are tested in the order public, private, protected. Package-private methods have none
	 * of them, and the _none_ setting decides for them.
	 */
	private static boolean isAccessEnabled(int access) {
		if ((access & ACC_PUBLIC) != 0)
			return ConfHook.hook_service_access_public_enabled;
		if ((access & ACC_PRIVATE) != 0)
			return ConfHook.hook_service_access_private_enabled;
		if ((access & ACC_PROTECTED) != 0)
			return ConfHook.hook_service_access_protected_enabled;
		return ConfHook.hook_service_access_none_enabled;
	}

	/**
	 * stat = startService(fullName, class, method, desc, this, args); endService(stat, returnValue,
	 * null) on return, endService(stat, null, thr) on a throw.
	 */
	static class ServiceMV extends StartEndMV {
		private static final String START_SIGNATURE = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;";
		private static final String END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V";

		private String className;
		private String methodName;
		private String desc;

		ServiceMV(int access, String desc, MethodVisitor mv, String className, String methodName) {
			super(access, desc, mv);
			this.className = className;
			this.methodName = methodName;
			this.desc = desc;
		}

		@Override
		protected void onStart() {
			// Arguments are pushed in START_SIGNATURE order: full name, dotted class name, method
			// name, descriptor, receiver, then an Object[] of the arguments. For example, class
			// a/b/Svc is passed as "a.b.Svc".
			AsmUtil.PUSH(mv, AsmUtil.makeMethodFullName(className, methodName, desc));
			AsmUtil.PUSH(mv, className.replace('/', '.'));
			AsmUtil.PUSH(mv, methodName);
			AsmUtil.PUSH(mv, desc);
			AsmUtil.loadThis(mv, isStatic);
			AsmUtil.loadArgArray(mv, paramTypes, isStatic);
			mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "startService", START_SIGNATURE, false);
		}

		@Override
		protected void onReturn(int opcode) {
			// The return value is duplicated as a boxed copy, and the original stays on the stack
			// for the real return. For an int result the stack goes ret, Integer; then ret,
			// Integer, stat; after SWAP ret, stat, Integer; and finally ret, stat, Integer, null,
			// which matches endService(stat, value, thr).
			AsmUtil.dupReturnBoxed(mv, returnType, opcode);
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitInsn(SWAP);
			mv.visitInsn(ACONST_NULL);
			mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "endService", END_SIGNATURE, false);
		}

		@Override
		protected void onThrow(int errIdx) {
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitInsn(ACONST_NULL);
			mv.visitVarInsn(ALOAD, errIdx);
			mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "endService", END_SIGNATURE, false);
		}
	}
}
