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
 * Tomcat's own log: each record published to a JULI FileHandler goes to LogSinkTrace.tomcat.
 */
public class TomcatLogASM extends IASM implements Opcodes {
	private static final String FILE_HANDLER = "org/apache/juli/FileHandler";
	private static final String TRACE = Type.getInternalName(LogSinkTrace.class);

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(FILE_HANDLER);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!ConfHook.hooklog_tomcat_enabled || !FILE_HANDLER.equals(className))
			return cv;
		return new ClassVisitor(IASM.API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				if (mv == null || !"publish".equals(name) || !"(Ljava/util/logging/LogRecord;)V".equals(desc))
					return mv;
				return new MethodVisitor(IASM.API, mv) {
					@Override
					public void visitCode() {
						super.visitCode();
						mv.visitVarInsn(ALOAD, 1);
						mv.visitMethodInsn(INVOKESTATIC, TRACE, "tomcat", "(Ljava/util/logging/LogRecord;)V", false);
					}
				};
			}
		};
	}
}
