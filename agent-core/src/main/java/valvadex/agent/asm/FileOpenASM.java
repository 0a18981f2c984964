/*
 * Hooks the constructors of FileInputStream and FileOutputStream so that each file open is
 * reported through FileOpenMV. reserved names both classes for retransformation, and transform
 * wraps their constructors only when file hooking is enabled.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * File opens: the constructors of FileInputStream and FileOutputStream report the file (their
 * first argument) before the native open call, through FileOpenMV.
 */
public class FileOpenASM extends IASM implements Opcodes {
	private static final String IN = "java/io/FileInputStream";
	private static final String OUT = "java/io/FileOutputStream";

	@Override
	public void reserved(ReservedSet classSet) {
		// Both classes are listed in reserved, which is how classes already loaded get offered to
		// transform again.
		classSet.addClass(IN);
		classSet.addClass(OUT);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// The config flag is read each time a class is transformed; when it is off even the two
		// targets come back untouched.
		if (!ConfHook.hook_file_enabled || !(IN.equals(className) || OUT.equals(className)))
			return cv;
		return new ClassVisitor(IASM.API, cv) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Every constructor of both classes is wrapped, whatever its descriptor.
				if (mv != null && "<init>".equals(name))
					return new FileOpenMV(access, desc, mv);
				return mv;
			}
		};
	}
}
