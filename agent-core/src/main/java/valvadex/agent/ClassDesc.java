package valvadex.agent;

/**
 * Header of the class being transformed, copied from ClassVisitor.visit: internal (slash) names,
 * the raw class-file version, and the class being redefined (null on first load).
 */
public class ClassDesc {
	/**
	 * Packs minor << 16 | major, for example 196653 for 45.3 and 52 for Java 8.
	 */
	public int version;
	public int access;
	public String name;
	public String superName;
	public String[] interfaces;
	public Class classBeingRedefined;
}
