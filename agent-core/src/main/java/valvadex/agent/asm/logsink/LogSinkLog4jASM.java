/*
 * Instruments log4j 1 and log4j 2 where each event enters its configuration. transform recognises
 * the two classes by name and sets v1, and visitMethod picks the matching method and the slot for
 * EventMV. EventMV adds, at method start, a call to LogSinkTrace.log4j with the logger name, the
 * level text and the message, and skips it when the event or message is null.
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
 * Log4j: the event passed to Category.callAppenders (log4j 1) goes to LogSinkTrace.log4j as logger
 * name, level and rendered message; in log4j 2 the same comes from the arguments of
 * LoggerConfig.log(loggerName, fqcn, [location,] marker, level, message, throwable), through which
 * every logger's event enters its configuration once. (LoggerConfig.log(LogEvent) is left alone: it
 * serves only all-async loggers in current versions and is called again for each parent in old
 * ones.)
 */
public class LogSinkLog4jASM extends IASM implements Opcodes {
	private static final String CATEGORY = "org/apache/log4j/Category";
	private static final String EVENT1 = "org/apache/log4j/spi/LoggingEvent";
	private static final String LOGGER_CONFIG = "org/apache/logging/log4j/core/config/LoggerConfig";
	private static final String LOG2 = "(Ljava/lang/String;Ljava/lang/String;Lorg/apache/logging/log4j/Marker;"
			+ "Lorg/apache/logging/log4j/Level;Lorg/apache/logging/log4j/message/Message;Ljava/lang/Throwable;)V";
	private static final String LOG2_LOCATION = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/StackTraceElement;"
			+ "Lorg/apache/logging/log4j/Marker;Lorg/apache/logging/log4j/Level;"
			+ "Lorg/apache/logging/log4j/message/Message;Ljava/lang/Throwable;)V";
	private static final String TRACE = Type.getInternalName(LogSinkTrace.class);

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(CATEGORY);
		classSet.addClass(LOGGER_CONFIG);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!ConfHook.hooklog_log4j_enabled)
			return cv;
		final boolean v1;
		if (CATEGORY.equals(className))
			v1 = true;
		else if (LOGGER_CONFIG.equals(className))
			v1 = false;
		else
			return cv;
		return new ClassVisitor(IASM.API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				if (mv == null)
					return mv;
				if (v1 && "callAppenders".equals(name) && ("(L" + EVENT1 + ";)V").equals(desc))
					return new EventMV(mv, 0);
				// With slot 0 as this, LOG2 puts loggerName in slot 1, fqcn in 2, marker in 3,
				// level in 4, message in 5 and throwable in 6, so the level slot is 4.
				if (!v1 && "log".equals(name) && LOG2.equals(desc))
					return new EventMV(mv, 4);
				// The location argument shifts everything after fqcn by one: location is in 3,
				// marker in 4, level in 5 and message in 6, so the level slot is 5.
				if (!v1 && "log".equals(name) && LOG2_LOCATION.equals(desc))
					return new EventMV(mv, 5);
				return mv;
			}
		};
	}

	static class EventMV extends MethodVisitor implements Opcodes {
		/** The local of the log4j 2 level argument, its message following; 0 for log4j 1's event. */
		private int level;

		EventMV(MethodVisitor mv, int level) {
			super(IASM.API, mv);
			this.level = level;
		}

		@Override
		public void visitCode() {
			super.visitCode();
			Label skip = new Label();
			// 0 can mark log4j 1 because slot 0 holds this rather than an argument, so it is never
			// a level slot here.
			if (level == 0) {
				mv.visitVarInsn(ALOAD, 1);
				mv.visitJumpInsn(IFNULL, skip);
				mv.visitVarInsn(ALOAD, 1);
				mv.visitMethodInsn(INVOKEVIRTUAL, EVENT1, "getLoggerName", "()Ljava/lang/String;", false);
				mv.visitVarInsn(ALOAD, 1);
				mv.visitMethodInsn(INVOKEVIRTUAL, EVENT1, "getLevel", "()Lorg/apache/log4j/Level;", false);
				valueOf();
				mv.visitVarInsn(ALOAD, 1);
				mv.visitMethodInsn(INVOKEVIRTUAL, EVENT1, "getRenderedMessage", "()Ljava/lang/String;", false);
			} else {
				// A null message skips the call, since getFormattedMessage would be invoked on it;
				// a null level is allowed and valueOf renders it as "null".
				mv.visitVarInsn(ALOAD, level + 1);
				mv.visitJumpInsn(IFNULL, skip);
				// For log4j 2 the logger name comes straight from the first argument in slot 1, so
				// a null name is passed on as null.
				mv.visitVarInsn(ALOAD, 1);
				mv.visitVarInsn(ALOAD, level);
				valueOf();
				mv.visitVarInsn(ALOAD, level + 1);
				mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/logging/log4j/message/Message", "getFormattedMessage",
						"()Ljava/lang/String;", true);
			}
			mv.visitMethodInsn(INVOKESTATIC, TRACE, "log4j", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
					false);
			// Both branches leave exactly three Strings, which the static call consumes, so the
			// stack is empty at skip whether or not the capture ran.
			mv.visitLabel(skip);
		}

		private void valueOf() {
			mv.visitMethodInsn(INVOKESTATIC, "java/lang/String", "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;", false);
		}
	}
}
