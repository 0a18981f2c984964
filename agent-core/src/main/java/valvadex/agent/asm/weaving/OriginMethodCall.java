package valvadex.agent.asm.weaving;

import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.tree.AbstractInsnNode;
import valvadex.org.objectweb.asm.tree.InsnList;
import valvadex.org.objectweb.asm.tree.MethodInsnNode;
import valvadex.org.objectweb.asm.tree.MethodNode;

/**
 * Turns a template method into the woven method: every OriginMethod call becomes a call of the
 * original body, kept in the target class as "$$" + name, with the method's own arguments. The
 * result is left as an Object on the stack, as the placeholder's descriptor promised: null for a
 * void original, a boxed value for a primitive one.
 */
public class OriginMethodCall implements Opcodes {
	private final String targetClassName;
	private final MethodNode weavingMethod;
	private MethodNode result;
	private boolean merged;

	public OriginMethodCall(String targetClassName, MethodNode weavingMethod) {
		this.targetClassName = targetClassName;
		this.weavingMethod = weavingMethod;
	}

	public static MethodInsnNode findOriginMethodCall(InsnList instructions) {
		for (AbstractInsnNode insn = instructions.getFirst(); insn != null; insn = insn.getNext()) {
			if (isOriginCall(insn))
				return (MethodInsnNode) insn;
		}
		// Null when the list holds no OriginMethod call.
		return null;
	}

	private static boolean isOriginCall(AbstractInsnNode insn) {
		if (insn.getType() != AbstractInsnNode.METHOD_INSN)
			return false;
		MethodInsnNode m = (MethodInsnNode) insn;
		return WeaveUtil.isOriginMethodInvocation(m.owner, m.name, m.desc);
	}

	public OriginMethodCall replace() {
		result = WeaveUtil.copy(weavingMethod);
		boolean isStatic = AsmUtil.isStatic(result.access);
		Type[] args = Type.getArgumentTypes(result.desc);
		Type ret = Type.getReturnType(result.desc);

		// Snapshot of the nodes, because remove() unlinks a node and getNext() from it would end a
		// live walk early.
		AbstractInsnNode[] insns = result.instructions.toArray();
		for (int i = 0; i < insns.length; i++) {
			if (!isOriginCall(insns[i]))
				continue;
			MethodNode call = new MethodNode(IASM.API);
			if (!isStatic)
				call.visitVarInsn(ALOAD, 0);
			// Arguments start after this: for a non-static (long, int) method the loads read slots
			// 1 and 3.
			int slot = isStatic ? 0 : 1;
			for (int a = 0; a < args.length; a++) {
				AsmUtil.loadArg(call, args[a], slot);
				slot += args[a].getSize();
			}
			// INVOKESPECIAL, so a subclass's own $$name is never picked by virtual dispatch.
			call.visitMethodInsn(isStatic ? INVOKESTATIC : INVOKESPECIAL, targetClassName, "$$" + result.name,
					result.desc, false);
			// The template expects an Object on the stack, so a void original pushes null and a
			// primitive result is boxed.
			if (ret.getSort() == Type.VOID)
				call.visitInsn(ACONST_NULL);
			else
				AsmUtil.box(call, ret);
			result.instructions.insert(insns[i], call.instructions);
			result.instructions.remove(insns[i]);
			merged = true;
		}
		return this;
	}

	public MethodNode getMethodNode() {
		// Before replace() runs, this is the untouched template.
		return result != null ? result : weavingMethod;
	}

	public boolean isMerged() {
		return merged;
	}
}
