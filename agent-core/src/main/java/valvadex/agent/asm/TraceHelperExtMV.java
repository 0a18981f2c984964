/*
 * Emits trace-helper calls into a method's bytecode. The constructor fixes which calls are made
 * (both through the public constructor) and turns the slash-form class name into dotted form.
 * visitCode adds the entry call, visitInsn adds a call before each return opcode, and pushNames
 * pushes the four leading arguments that both calls share.
 */
package valvadex.agent.asm;

import valvadex.agent.Configure;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.trace.TraceMain;
import valvadex.agent.trace.TraceMainAsync;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Hands the call to the trace-helper plug-ins: traceHelperStart(class, method, desc, this, args) at
 * entry and traceHelperEnd(class, method, desc, this, returnValue) before each return. Static
 * methods pass null as this.
 */
class TraceHelperExtMV extends LocalVariablesSorter implements Opcodes {
	/**
	 * Chosen once at class initialisation, so every method instrumented in this run calls the same
	 * class; the dots become slashes to give the internal name that INVOKESTATIC needs.
	 */
	private static final String TRACEMAIN = (Configure.PLAY2_ENABLED ? TraceMainAsync.class.getName()
			: TraceMain.class.getName()).replace('.', '/');
	private static final String START_SIGNATURE = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)V";
	private static final String END_SIGNATURE = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)V";

	private Type[] paramTypes;
	private Type returnType;
	private boolean isStatic;
	private String className;
	private String methodName;
	private String methodDesc;
	private boolean start;
	private boolean end;
	/**
	 * Slot for the boxed return value: -1 until the first return is seen, then reused for every
	 * later return in the method.
	 */
	private int rtnIdx = -1;

	public TraceHelperExtMV(int access, String desc, MethodVisitor mv, Type[] paramTypes, boolean isStatic,
			String className, String methodName, String methodDesc) {
		this(access, desc, mv, paramTypes, isStatic, className, methodName, methodDesc, true, true);
	}

	TraceHelperExtMV(int access, String desc, MethodVisitor mv, Type[] paramTypes, boolean isStatic,
			String className, String methodName, String methodDesc, boolean start, boolean end) {
		super(IASM.API, access, desc, mv);
		this.paramTypes = paramTypes;
		this.returnType = Type.getReturnType(desc);
		this.isStatic = isStatic;
		this.className = className.replace('/', '.');
		this.methodName = methodName;
		this.methodDesc = methodDesc;
		this.start = start;
		this.end = end;
	}

	@Override
	public void visitCode() {
		super.visitCode();
		if (start) {
			pushNames();
			AsmUtil.loadArgArray(mv, paramTypes, isStatic);
			mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "traceHelperStart", START_SIGNATURE, false);
		}
	}

	@Override
	public void visitInsn(int opcode) {
		if (end && opcode >= IRETURN && opcode <= RETURN) {
			// The real return value stays on the stack for the return itself, with a boxed copy
			// above it. The copy is parked in a local because traceHelperEnd takes the names and
			// this first, so it is reloaded after pushNames.
			AsmUtil.dupReturnBoxed(mv, returnType, opcode);
			if (rtnIdx < 0)
				rtnIdx = newLocal(Type.getType(Object.class));
			mv.visitVarInsn(ASTORE, rtnIdx);
			pushNames();
			mv.visitVarInsn(ALOAD, rtnIdx);
			mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "traceHelperEnd", END_SIGNATURE, false);
		}
		mv.visitInsn(opcode);
	}

	private void pushNames() {
		AsmUtil.PUSH(mv, className);
		AsmUtil.PUSH(mv, methodName);
		AsmUtil.PUSH(mv, methodDesc);
		AsmUtil.loadThis(mv, isStatic);
	}
}
