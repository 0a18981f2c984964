package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Wraps the methods of mset that have a body. By default constructors and static initialisers
 * are left alone; accept can widen or narrow the choice.
 */
abstract class HookCV extends ClassVisitor implements Opcodes {
	protected HookingSet mset;
	protected String className;

	HookCV(ClassVisitor cv, HookingSet mset, String className) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Abstract and native methods have no code to wrap, and a null visitor means the method
		// was dropped.
		if (mv == null || AsmUtil.isNoBody(access) || !accept(access, name, desc))
			return mv;
		return wrap(access, name, desc, mv);
	}

	protected boolean accept(int access, String name, String desc) {
		// Constructors and static initialisers are refused here; subclasses override accept to
		// change this.
		return !AsmUtil.isSpecial(name) && mset.isA(name, desc);
	}

	protected abstract MethodVisitor wrap(int access, String name, String desc, MethodVisitor mv);

	/**
	 * Joins this class name with the method name and descriptor for logging and trace names.
	 */
	protected String fullName(String name, String desc) {
		return AsmUtil.makeMethodFullName(className, name, desc);
	}
}
