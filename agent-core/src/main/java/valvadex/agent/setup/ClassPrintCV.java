/*
 * Prints a class as text. visit prints the header line, each field and method gets one line, and
 * every method body goes to a CodePrinter that prints one instruction per line. The names of the
 * instructions come from the OPCODES table, which is filled once by reflection over the int
 * constants of ASM's Opcodes. access and CodePrinter have package access so that ClassInitCV can
 * reuse them.
 */
package valvadex.agent.setup;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.FieldVisitor;
import valvadex.org.objectweb.asm.Handle;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.AnsiPrint;

/**
 * "print" mode of ClassFinder: prints the class header, its fields and its methods with their
 * bytecode.
 */
public class ClassPrintCV extends ClassVisitor {

	public ClassPrintCV() {
		super(IASM.API);
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName,
			String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);
		// The header is built in order: access words, then the class name, then the superclass,
		// then the interfaces. Each type name is first passed through ClassFinder.c.
		String line = AsmUtil.getClassAccessString(access) + AnsiPrint.yellow(ClassFinder.c(name));
		// superName is null only for the root class java.lang.Object. In that case no extends
		// clause is printed.
		if (superName != null)
			line += " extends " + ClassFinder.c(superName);
		if (interfaces != null && interfaces.length > 0) {
			String[] inf = new String[interfaces.length];
			for (int i = 0; i < inf.length; i++)
				inf[i] = ClassFinder.c(interfaces[i]);
			line += " implements " + AsmUtil.infToString(inf);
		}
		System.out.println(line + " (class version " + (ClassCV.classDesc.version & 0xFFFF) + ")");
	}

	@Override
	public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
		// ASM passes a non-null value only for fields that carry a constant value, so this suffix
		// appears only on those fields.
		System.out.println("  " + access(access) + desc + " " + name + (value != null ? " = " + value : ""));
		// Returning null skips the field's annotations and attributes.
		return null;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		System.out.println("  " + access(access) + AnsiPrint.green(name) + desc);
		// Each method gets its own printer, so label numbers restart per method.
		return new CodePrinter();
	}

	/**
	 * Builds the modifier words in a fixed order, each followed by a space, so a caller can append
	 * a name directly. For example, ACC_PUBLIC|ACC_STATIC gives "public static ". Flags not tested
	 * here, such as synchronized, are left out.
	 */
	static String access(int access) {
		StringBuilder sb = new StringBuilder();
		if ((access & Opcodes.ACC_PUBLIC) != 0)
			sb.append("public ");
		if ((access & Opcodes.ACC_PROTECTED) != 0)
			sb.append("protected ");
		if ((access & Opcodes.ACC_PRIVATE) != 0)
			sb.append("private ");
		if ((access & Opcodes.ACC_STATIC) != 0)
			sb.append("static ");
		if ((access & Opcodes.ACC_FINAL) != 0)
			sb.append("final ");
		if ((access & Opcodes.ACC_ABSTRACT) != 0)
			sb.append("abstract ");
		if ((access & Opcodes.ACC_NATIVE) != 0)
			sb.append("native ");
		return sb.toString();
	}

	/**
	 * Indexed by opcode value. A slot holds the constant's name, or null if no instruction name
	 * was found for that value.
	 */
	private static final String[] OPCODES = new String[256];
	static {
		// Instruction names from the Opcodes constants; the other int constants there are access
		// flags, array types, handle kinds, frame types, class versions and api levels.
		for (Field f : Opcodes.class.getFields()) {
			String n = f.getName();
			// Fields that are not of type int, or that have one of these prefixes, are skipped.
			if (f.getType() != int.class || n.startsWith("ACC_") || n.startsWith("T_") || n.startsWith("H_")
					|| n.startsWith("F_") || n.startsWith("V") || n.startsWith("ASM") || n.startsWith("SOURCE_"))
				continue;
			try {
				int v = f.getInt(null);
				// Values outside 0..255 are dropped. When two names share a value, the first one
				// seen is kept, and getFields promises no order.
				if (v >= 0 && v < OPCODES.length && OPCODES[v] == null)
					OPCODES[v] = n;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Prints one instruction per line; labels are numbered in order of appearance.
	 */
	static class CodePrinter extends MethodVisitor {
		/**
		 * Owned by a single method body, so label names are unique only within that method.
		 */
		private Map<Label, String> labels = new HashMap<Label, String>();

		CodePrinter() {
			super(IASM.API);
		}

		private String label(Label l) {
			String s = labels.get(l);
			if (s == null) {
				// Names follow first use. The first label seen becomes L0 and the next L1, whether
				// it is seen at a jump, a table entry, or at the label itself. A jump and its
				// target therefore print the same name.
				s = "L" + labels.size();
				labels.put(l, s);
			}
			return s;
		}

		private void p(int opcode, String arg) {
			System.out.println("      " + OPCODES[opcode] + (arg == null ? "" : " " + arg));
		}

		@Override
		public void visitInsn(int opcode) {
			p(opcode, null);
		}

		@Override
		public void visitIntInsn(int opcode, int operand) {
			p(opcode, String.valueOf(operand));
		}

		@Override
		public void visitVarInsn(int opcode, int var) {
			p(opcode, String.valueOf(var));
		}

		@Override
		public void visitTypeInsn(int opcode, String type) {
			p(opcode, type);
		}

		@Override
		public void visitFieldInsn(int opcode, String owner, String name, String desc) {
			p(opcode, owner + "." + name + " : " + desc);
		}

		@Override
		public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
			p(opcode, owner + "." + name + desc);
		}

		@Override
		public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
			// Only the bootstrap handle's owner and name are printed. The bootstrap arguments are
			// not shown.
			p(Opcodes.INVOKEDYNAMIC, name + desc + " [" + bsm.getOwner() + "." + bsm.getName() + "]");
		}

		@Override
		public void visitJumpInsn(int opcode, Label label) {
			p(opcode, label(label));
		}

		@Override
		public void visitLabel(Label label) {
			System.out.println("    " + label(label) + ":");
		}

		@Override
		public void visitLdcInsn(Object value) {
			// String constants are put in quotes so they can be told apart from numbers and types.
			p(Opcodes.LDC, value instanceof String ? "\"" + value + "\"" : String.valueOf(value));
		}

		@Override
		public void visitIincInsn(int var, int increment) {
			p(Opcodes.IINC, var + " " + increment);
		}

		@Override
		public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < labels.length; i++)
				sb.append(min + i).append(":").append(label(labels[i])).append(" ");
			p(Opcodes.TABLESWITCH, sb.append("default:").append(label(dflt)).toString());
		}

		@Override
		public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < labels.length; i++)
				sb.append(keys[i]).append(":").append(label(labels[i])).append(" ");
			p(Opcodes.LOOKUPSWITCH, sb.append("default:").append(label(dflt)).toString());
		}

		@Override
		public void visitMultiANewArrayInsn(String desc, int dims) {
			p(Opcodes.MULTIANEWARRAY, desc + " " + dims);
		}

		@Override
		public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
			// For a handler that catches any exception (such as a finally block), ASM passes a
			// null type, and it prints as "null".
			System.out.println("    TRYCATCH " + label(start) + " " + label(end) + " " + label(handler) + " " + type);
		}

		@Override
		public void visitLineNumber(int line, Label start) {
			System.out.println("    LINE " + line + " " + label(start));
		}

		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			System.out.println("    MAXSTACK " + maxStack + " MAXLOCALS " + maxLocals);
		}
	}
}
