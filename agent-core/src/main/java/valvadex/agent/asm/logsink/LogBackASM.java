/*
 * Instruments Logback's Logger. reserved registers that class, and transform returns the input
 * visitor unless Logback hooking is on and the class is that Logger. The capture is added at the
 * start of callAppenders, so each event is reported before any appender runs.
 */
package valvadex.agent.asm.logsink;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * Logback: Logger.callAppenders(event), called once per logged event, hands the logger name,
 * level and formatted message to LogSinkTrace.logback.
 */
public class LogBackASM extends IASM implements Opcodes {
	private static final String LOGGER = "ch/qos/logback/classic/Logger";
	private static final String EVENT = "ch/qos/logback/classic/spi/ILoggingEvent";
	private static final String TRACE = Type.getInternalName(LogSinkTrace.class);

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(LOGGER);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!ConfHook.hooklog_logback_enabled || !LOGGER.equals(className))
			return cv;
		return new ClassVisitor(IASM.API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Only the exact descriptor that takes an ILoggingEvent and returns void is
				// wrapped; other methods pass through.
				if (mv == null || !"callAppenders".equals(name) || !("(L" + EVENT + ";)V").equals(desc))
					return mv;
				return new MethodVisitor(IASM.API, mv) {
					@Override
					public void visitCode() {
						super.visitCode();
						Label skip = new Label();
						// Slot 1 holds the event, since slot 0 is this; a null event jumps past
						// the capture so that no call is made on it.
						mv.visitVarInsn(ALOAD, 1);
						mv.visitJumpInsn(IFNULL, skip);
						mv.visitVarInsn(ALOAD, 1);
						mv.visitMethodInsn(INVOKEINTERFACE, EVENT, "getLoggerName", "()Ljava/lang/String;", true);
						mv.visitVarInsn(ALOAD, 1);
						mv.visitMethodInsn(INVOKEINTERFACE, EVENT, "getLevel", "()Lch/qos/logback/classic/Level;", true);
						// String.valueOf turns the level into text and gives "null" for a null
						// level, so all three arguments are Strings.
						mv.visitMethodInsn(INVOKESTATIC, "java/lang/String", "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;", false);
						mv.visitVarInsn(ALOAD, 1);
						mv.visitMethodInsn(INVOKEINTERFACE, EVENT, "getFormattedMessage", "()Ljava/lang/String;", true);
						mv.visitMethodInsn(INVOKESTATIC, TRACE, "logback", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
								false);
						// The static call consumes the three Strings pushed, so the stack is empty
						// here on both paths, as it was at method start.
						mv.visitLabel(skip);
					}
				};
			}
		};
	}
}
