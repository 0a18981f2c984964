/*
 * Prints the class name and class version, then prints only the constructors and the static
 * initializer of the class, passing each of their bodies to ClassPrintCV.CodePrinter to list the
 * instructions.
 */
package valvadex.agent.setup;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.util.AnsiPrint;

/**
 * "print:init" mode of ClassFinder: prints the constructors and the static initializer with
 * their bytecode.
 */
public class ClassInitCV extends ClassVisitor {
	private String className;

	public ClassInitCV() {
		super(IASM.API);
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName,
			String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);
		this.className = ClassFinder.c(name);
		// The version comes from the shared ClassCV.classDesc rather than the version argument.
		// The mask keeps the low 16 bits, which hold the major version in ASM's encoding.
		System.out.println(AnsiPrint.yellow(className) + " (class version " + (ClassCV.classDesc.version & 0xFFFF) + ")");
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		if ("<init>".equals(name) || "<clinit>".equals(name)) {
			System.out.println("  " + ClassPrintCV.access(access) + AnsiPrint.green(name) + desc);
			// A new printer is made for each method, so its label numbering starts again at L0.
			return new ClassPrintCV.CodePrinter();
		}
		// Other methods return null, so their bodies are not visited.
		return null;
	}
}
