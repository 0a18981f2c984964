package valvadex.agent.trace;

/**
 * Describes one hooked call for plugins and HTTP-call helpers; returnValue is filled in at the
 * end of the call.
 */
public class HookArgs {
	public String className;
	public String methodName;
	public String methodDesc;
	public Object this1;
	public Object[] args;
	/**
	 * Null until the hooked call returns.
	 */
	public Object returnValue;

	/**
	 * The args array is kept by reference, so later changes to it are visible here.
	 */
	public HookArgs(String className, String methodName, String methodDesc, Object this1, Object[] args) {
		this.className = className;
		this.methodName = methodName;
		this.methodDesc = methodDesc;
		this.this1 = this1;
		this.args = args;
	}
}
