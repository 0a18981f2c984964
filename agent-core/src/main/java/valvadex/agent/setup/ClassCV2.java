/*
 * Prints either the class name or one line per method (name plus descriptor) for each class it
 * visits, without reading any method body.
 */
package valvadex.agent.setup;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * Lists the methods of a class, or only the class name when classOnly is set.
 */
public class ClassCV2 extends ClassVisitor {
	public static boolean classOnly;
	public static ClassDesc classDesc = new ClassDesc();

	private String className;

	public ClassCV2() {
		super(IASM.API);
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName,
			String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);
		this.className = ClassFinder.c(name);
		// The name is printed here, so in classOnly mode a class with no methods is still listed.
		if (classOnly)
			System.out.println(className);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		if (classOnly == false)
			System.out.println(className + "." + name + desc);
		// Returning null tells the ASM reader to skip the method's body, so only the declarations
		// are read.
		return null;
	}
}
