/*
 * Hooks exception-handler methods named in the configuration, plus the fixed method
 * DispatcherServlet.processHandlerException. Each class is reserved by exact name and wrapped in
 * SpringExceptionHandlerCV.
 */
package valvadex.agent.asm;

import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class SpringExceptionHandlerASM extends IASM implements Opcodes {
	/**
	 * The map is keyed by internal class name, and it is built from configuration before the
	 * constructor adds the fixed entry.
	 */
	private Map<String, HookingSet> reserved = HookingSet.getHookingClassMethodSet(ConfHook.hook_exception_handler);

	public SpringExceptionHandlerASM() {
		// The fixed entry goes into the same map, so it is reserved and matched like any
		// configured one.
		AsmUtil.add(reserved, "org/springframework/web/servlet/DispatcherServlet", "processHandlerException");
	}

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(reserved.keySet());
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		HookingSet mset = reserved.get(className);
		if (mset != null) {
			return new SpringExceptionHandlerCV(cv, mset, className);
		}
		return cv;		
	}

}
