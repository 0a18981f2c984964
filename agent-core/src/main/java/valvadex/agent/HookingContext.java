/*
 * Groups the loader, class name and redefined class that a class-file transform call receives.
 */
package valvadex.agent;

public class HookingContext {
	public ClassLoader loader;
	public String className;
	public Class classBeingRedefined;

	public HookingContext(ClassLoader loader, String className, Class classBeingRedefined) {
		this.loader = loader;
		this.className = className;
		this.classBeingRedefined = classBeingRedefined;
	}
}
