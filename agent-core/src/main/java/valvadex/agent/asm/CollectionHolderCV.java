/*
 * Class visitor that hands only constructors to CollectionHolderMV; every other method passes
 * through unchanged.
 */
package valvadex.agent.asm;

import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Applies CollectionHolderMV to the constructors, so each instance registers itself.
 */
class CollectionHolderCV extends ClassVisitor implements Opcodes {
	private String className;

	public CollectionHolderCV(ClassVisitor cv, String className) {
		super(IASM.API, cv);
		this.className = className;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// A null visitor, meaning the method is dropped downstream, and every non-constructor
		// method are returned as they are.
		if (mv == null || !"<init>".equals(name))
			return mv;
		return new CollectionHolderMV(access, desc, mv, className);
	}
}
