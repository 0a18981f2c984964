package valvadex.agent.trace;

/**
 * Describes the return of a hooked call for the trace-helper end plugin.
 */
public class HookReturn {
	public String className;
	public String methodName;
	public String methodDesc;
	public Object this1;
	public Object returnValue;

	/**
	 * Same fields as HookArgs without the arguments. The return value is given at construction.
	 */
	public HookReturn(String className, String methodName, String methodDesc, Object this1, Object returnValue) {
		this.className = className;
		this.methodName = methodName;
		this.methodDesc = methodDesc;
		this.this1 = this1;
		this.returnValue = returnValue;
	}
}
