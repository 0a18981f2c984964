/*
 * Weaving happens only when the hook is enabled and the class is DirectJDKLog; reserving its name
 * lets the boot scan retransform it if it loaded before the transformer. At the entry of
 * log(Level, String, Throwable), the logger field, level and message are passed to
 * LogSinkTrace.tomcat before the original body runs.
 */
package valvadex.agent.asm.logsink;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * Tomcat's own log: every Tomcat class logs through JULI's DirectJDKLog, whose private
 * log(Level, String, Throwable) gets each line with its java.util.logging logger, embedded or
 * standalone, whatever handlers logging.properties sets; it goes to LogSinkTrace.tomcat.
 */
public class TomcatLogASM extends IASM implements Opcodes {
	private static final String JDK_LOG = "org/apache/juli/logging/DirectJDKLog";
	private static final String TRACE = Type.getInternalName(LogSinkTrace.class);

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(JDK_LOG);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!ConfHook.hooklog_tomcat_enabled || !JDK_LOG.equals(className))
			return cv;
		return new ClassVisitor(IASM.API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// The exact descriptor check guarantees that, in this instance method, slot 1
				// holds the Level and slot 2 the String loaded below.
				if (mv == null || !"log".equals(name)
						|| !"(Ljava/util/logging/Level;Ljava/lang/String;Ljava/lang/Throwable;)V".equals(desc))
					return mv;
				return new MethodVisitor(IASM.API, mv) {
					@Override
					public void visitCode() {
						super.visitCode();
						mv.visitVarInsn(ALOAD, 0);
						mv.visitFieldInsn(GETFIELD, JDK_LOG, "logger", "Ljava/util/logging/Logger;");
						mv.visitVarInsn(ALOAD, 1);
						mv.visitVarInsn(ALOAD, 2);
						// The static call consumes all three pushed values and returns void, so
						// the stack is empty again when the original code starts; the Throwable in
						// slot 3 is not passed.
						mv.visitMethodInsn(INVOKESTATIC, TRACE, "tomcat",
								"(Ljava/util/logging/Logger;Ljava/util/logging/Level;Ljava/lang/String;)V", false);
					}
				};
			}
		};
	}
}
