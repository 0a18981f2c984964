package valvadex.agent.asm.weaving;

import valvadex.org.objectweb.asm.tree.MethodNode;

/**
 * A method of a ClassNodeX with its position in the node's methods list.
 */
public class MethodNodeWrap {
	/**
	 * Position in the owning node's methods list. methods.set(index, ...) replaces that entry, so
	 * the index must stay in step with the list.
	 */
	public int index;
	public MethodNode method;
	/**
	 * Set from @SkipMethod: the template method is not woven.
	 */
	public boolean skip;
	/**
	 * Cache of the search for an OriginMethod call in this template method.
	 */
	public boolean hasChecked;
	public boolean isOriginMethodCall;

	public MethodNodeWrap(int index, MethodNode method) {
		this.index = index;
		this.method = method;
	}
}
