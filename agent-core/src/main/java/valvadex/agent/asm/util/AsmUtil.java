package valvadex.agent.asm.util;

import java.util.Map;

import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * Static helpers shared by the class and method visitors.
 */
public class AsmUtil implements Opcodes {

	public static void PUSH(MethodVisitor mv, String value) {
		// LDC cannot load null, so null needs ACONST_NULL.
		if (value == null)
			mv.visitInsn(ACONST_NULL);
		else
			mv.visitLdcInsn(value);
	}

	/**
	 * method is a bare name (every descriptor) or name+descriptor (that descriptor only).
	 */
	public static void add(Map<String, HookingSet> map, String className, String method) {
		HookingSet set = map.get(className);
		if (set == null) {
			set = new HookingSet(className);
			map.put(className, set);
		}
		set.add(method);
	}

	/**
	 * Slot of the first String argument, or -1 when the descriptor has none.
	 */
	public static int getStringIdx(int access, String desc) {
		return getArgIdx(access, desc, "Ljava/lang/String;");
	}

	/**
	 * Slot of the first argument with the given descriptor, or -1.
	 */
	public static int getArgIdx(int access, String desc, String argDesc) {
		// In an instance method slot 0 holds `this`, so the arguments start at 1.
		int idx = isStatic(access) ? 0 : 1;
		Type[] args = Type.getArgumentTypes(desc);
		for (int i = 0; i < args.length; i++) {
			if (args[i].getDescriptor().equals(argDesc))
				return idx;
			// A long or double takes two slots: for an instance method with descriptor
			// (JLjava/lang/String;)V the String is at slot 3.
			idx += args[i].getSize();
		}
		return -1;
	}

	public static boolean isInitMethod(String name) {
		return "<init>".equals(name) || "<clinit>".equals(name);
	}

	public static boolean isSpecial(String name) {
		// Only <init> and <clinit> start with '<', so this covers both.
		return name.startsWith("<");
	}

	public static boolean isStatic(int access) {
		return (access & ACC_STATIC) != 0;
	}

	public static boolean isAbstract(int access) {
		return (access & ACC_ABSTRACT) != 0;
	}

	public static boolean isInterface(int access) {
		return (access & ACC_INTERFACE) != 0;
	}

	/**
	 * Methods without a body, and compiler bridges that only forward to the real method.
	 */
	public static boolean isNoBody(int access) {
		return (access & (ACC_ABSTRACT | ACC_NATIVE | ACC_BRIDGE)) != 0;
	}

	/**
	 * "com.x.Foo.bar(java.lang.String,int)".
	 */
	public static String makeMethodFullName(String className, String methodName, String desc) {
		StringBuilder sb = new StringBuilder();
		// The return type is left out, and array arguments print as e.g. "int[]".
		sb.append(className.replace('/', '.')).append('.').append(methodName).append('(');
		Type[] args = Type.getArgumentTypes(desc);
		for (int i = 0; i < args.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(args[i].getClassName());
		}
		return sb.append(')').toString();
	}

	public static String getClassAccessString(int access) {
		StringBuilder sb = new StringBuilder();
		if ((access & ACC_PUBLIC) != 0)
			sb.append("public ");
		if ((access & ACC_PRIVATE) != 0)
			sb.append("private ");
		if ((access & ACC_PROTECTED) != 0)
			sb.append("protected ");
		if ((access & ACC_FINAL) != 0)
			sb.append("final ");
		// This is tested before the interface case, since annotation types also carry
		// ACC_INTERFACE.
		if ((access & ACC_ANNOTATION) != 0)
			sb.append("@interface ");
		else if ((access & ACC_INTERFACE) != 0)
			sb.append("interface ");
		else if ((access & ACC_ENUM) != 0)
			sb.append("enum ");
		else {
			// Interfaces also carry ACC_ABSTRACT, so "abstract" is printed only for classes.
			if ((access & ACC_ABSTRACT) != 0)
				sb.append("abstract ");
			sb.append("class ");
		}
		return sb.toString();
	}

	public static String infToString(String[] interfaces) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; interfaces != null && i < interfaces.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(interfaces[i]);
		}
		return sb.toString();
	}

	/**
	 * Pushes `this`, or null for a static method.
	 */
	public static void loadThis(MethodVisitor mv, boolean isStatic) {
		if (isStatic)
			mv.visitInsn(ACONST_NULL);
		else
			mv.visitVarInsn(ALOAD, 0);
	}

	public static void loadArg(MethodVisitor mv, Type type, int slot) {
		// getOpcode picks ILOAD, LLOAD, FLOAD, DLOAD or ALOAD for the type; boolean, byte, char
		// and short all load with ILOAD.
		mv.visitVarInsn(type.getOpcode(ILOAD), slot);
	}

	/**
	 * Pushes an Object[] holding the (boxed) arguments.
	 */
	public static void loadArgArray(MethodVisitor mv, Type[] types, boolean isStatic) {
		PUSH(mv, types.length);
		mv.visitTypeInsn(ANEWARRAY, "java/lang/Object");
		int slot = isStatic ? 0 : 1;
		for (int i = 0; i < types.length; i++) {
			// DUP keeps the array reference under each array, index, value triple that AASTORE
			// consumes, so the array stays on the stack afterwards.
			mv.visitInsn(DUP);
			PUSH(mv, i);
			loadArg(mv, types[i], slot);
			box(mv, types[i]);
			mv.visitInsn(AASTORE);
			slot += types[i].getSize();
		}
	}

	public static void PUSH(MethodVisitor mv, int value) {
		// ICONST_M1 sits directly before ICONST_0 in opcode order, so ICONST_0 + value covers
		// -1..5. For example 100 uses BIPUSH, 1000 uses SIPUSH and 40000 uses LDC.
		if (value >= -1 && value <= 5)
			mv.visitInsn(ICONST_0 + value);
		else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE)
			mv.visitIntInsn(BIPUSH, value);
		else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE)
			mv.visitIntInsn(SIPUSH, value);
		else
			mv.visitLdcInsn(Integer.valueOf(value));
	}

	/**
	 * Replaces a primitive on the stack by its wrapper; references are left as they are.
	 */
	public static void box(MethodVisitor mv, Type type) {
		String owner;
		switch (type.getSort()) {
		case Type.BOOLEAN:
			owner = "java/lang/Boolean";
			break;
		case Type.CHAR:
			owner = "java/lang/Character";
			break;
		case Type.BYTE:
			owner = "java/lang/Byte";
			break;
		case Type.SHORT:
			owner = "java/lang/Short";
			break;
		case Type.INT:
			owner = "java/lang/Integer";
			break;
		case Type.FLOAT:
			owner = "java/lang/Float";
			break;
		case Type.LONG:
			owner = "java/lang/Long";
			break;
		case Type.DOUBLE:
			owner = "java/lang/Double";
			break;
		default:
			// Objects, arrays and void emit nothing.
			return;
		}
		mv.visitMethodInsn(INVOKESTATIC, owner, "valueOf", "(" + type.getDescriptor() + ")L" + owner + ";", false);
	}

	/**
	 * Called just before a return instruction: pushes a boxed copy of the value being returned, or
	 * null for a void return, and leaves the value itself below it.
	 */
	public static void dupReturnBoxed(MethodVisitor mv, Type returnType, int opcode) {
		// Only a void method uses RETURN, so null stands in for its value.
		if (opcode == RETURN) {
			mv.visitInsn(ACONST_NULL);
			return;
		}
		// A long or double fills two stack words and needs DUP2; after boxing, the copy is one
		// reference.
		mv.visitInsn(returnType.getSize() == 2 ? DUP2 : DUP);
		box(mv, returnType);
	}
}
