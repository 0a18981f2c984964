package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * One hook of the transformer. transform returns the given visitor untouched when the class is not
 * a target, or a wrapping visitor; reserved adds the classes it may change, for retransformation.
 */
public abstract class IASM {
	/**
	 * ASM9, so class files of Java 17 (records, sealed classes) are accepted by the visitors.
	 */
	public static final int API = Opcodes.ASM9;

	public abstract void reserved(ReservedSet classSet);

	/**
	 * className is in internal form with slashes, as every target set compares it, e.g.
	 * "java/sql/DriverManager".
	 */
	public abstract ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc);
}
