/*
 * Scans the call instructions of every method in a class and prints the calls whose target
 * contains the pattern on top of caller, each line prefixed by the indentation on top of spacing.
 * visit must run before visitMethod, because the anonymous MethodVisitor reads className and
 * printed from this instance and takes methodName and methodDesc from the enclosing call. The
 * static fields are shared by all instances, so they are set before a scan. classDesc is also read
 * by ClassPrintCV and ClassInitCV for the class version.
 */
package valvadex.agent.setup;

import java.util.Stack;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.util.AnsiPrint;

/**
 * "caller" mode of ClassFinder: prints every method that calls a method whose dotted
 * owner.name contains caller.peek(). With classOnly each calling class is printed once.
 */
public class ClassCV extends ClassVisitor {
	public static boolean classOnly;
	public static ClassDesc classDesc = new ClassDesc();
	/**
	 * caller and spacing are read with peek, so both must hold an element before any method is
	 * visited; an empty java.util.Stack throws EmptyStackException.
	 */
	public static Stack<String> caller = new Stack<String>();
	public static Stack<String> spacing = new Stack<String>();

	private String className;
	/**
	 * Set on the first match in classOnly mode. It belongs to this visitor, so each class scanned
	 * with a new ClassCV prints at most one line.
	 */
	private boolean printed;

	public ClassCV() {
		super(IASM.API);
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName,
			String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);
		this.className = ClassFinder.c(name);
	}

	@Override
	public MethodVisitor visitMethod(int access, final String methodName, final String methodDesc,
			String signature, String[] exceptions) {
		return new MethodVisitor(IASM.API) {
			@Override
			public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
				String target = ClassFinder.c(owner) + "." + name;
				// The test is a plain substring match on the target name. For example, with the
				// pattern "Stat.send", the targets "x.Stat.send" and "x.Stat.sendAll" both match.
				if (printed || target.indexOf(caller.peek()) < 0)
					return;
				if (classOnly) {
					printed = true;
					System.out.println(spacing.peek() + AnsiPrint.yellow(className) + " -> " + target);
				} else {
					System.out.println(spacing.peek() + AnsiPrint.yellow(className + "." + methodName + methodDesc)
							+ " -> " + AnsiPrint.green(target + desc));
				}
			}
		};
	}
}
