/*
 * Selects which methods of a matched class get the reject hook, and wraps only those in
 * Play2RejectMV together with their full method name.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.conf.ConfThrottle;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

class Play2RejectCV extends ClassVisitor implements Opcodes {

	public String className;

	public Play2RejectCV(ClassVisitor cv, String className) {
		super(IASM.API, cv);
		this.className = className;
	}

	/**
	 * Matched against the end of the method descriptor, so only methods whose return type is
	 * play.mvc.Result qualify.
	 */
	private String validReturn = "Lplay/mvc/Result;";
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null) {
			return mv;
		}

		// Special methods, as judged by AsmUtil.isSpecial, stay untouched even if their descriptor
		// would match.
		if (AsmUtil.isSpecial(name)) {
			return mv;
		}
		
		if (!desc.endsWith(validReturn)) {
			return mv;
		}
		
		// A configured list of method names excludes methods by name alone, so every overload of
		// that name is skipped.
		if (ConfThrottle.throttle_play2reject_ignore_methods.contains(name)) {
			return mv;
		}
		// A method without ACC_PUBLIC is never hooked. For example, a package-private action
		// returning Result passes through unchanged.
		if ((access & ACC_PUBLIC) == 0) {
			return mv;
		}

		String fullname = AsmUtil.makeMethodFullName(className, name, desc);

		return new Play2RejectMV(access, desc, mv, fullname);
	}

}
