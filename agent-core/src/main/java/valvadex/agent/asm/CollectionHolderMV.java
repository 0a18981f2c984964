/*
 * Method adapter that, before each normal return, loads local slot 0 and passes it to
 * CollectionHolder.regist(Object), so registration happens on every exit that does not throw.
 */
package valvadex.agent.asm;

import valvadex.agent.counter.collection.CollectionHolder;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class CollectionHolderMV extends LocalVariablesSorter implements Opcodes {
	private static final String COLLECTION_HOLDER = CollectionHolder.class.getName().replace('.', '/');
	private static final String METHOD = "regist";
	private static final String SIGNATURE = "(Ljava/lang/Object;)V";

	private String classname;

	public CollectionHolderMV(int access, String desc, MethodVisitor mv, String classname) {
		super(IASM.API, access, desc, mv);
		this.classname = classname;
	}

	@Override
	public void visitInsn(int opcode) {
		// IRETURN through RETURN, so the call is added before every normal return but not before a
		// throw.
		if (opcode >= IRETURN && opcode <= RETURN) {
			// In an instance method slot 0 holds this. The static call pops only this reference,
			// so any return value below it stays on the stack for the return instruction.
			mv.visitVarInsn(ALOAD, 0);
			mv.visitMethodInsn(INVOKESTATIC, COLLECTION_HOLDER, METHOD, SIGNATURE, false);
		}
		mv.visitInsn(opcode);
	}

}
