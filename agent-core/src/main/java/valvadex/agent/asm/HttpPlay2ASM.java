/*
 * Selects Play 2 classes for HTTP tracing when hook_http_enabled is set. A class whose direct
 * superclass is play/mvc/Action or Action$Simple gets an HttpPlay2CV with no method set, so that
 * visitor matches methods by name and descriptor itself. A class listed in target gets its
 * HookingSet instead.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class HttpPlay2ASM extends IASM implements Opcodes {
	public HashSet<String> superSet = new HashSet<String>();
	private Map<String, HookingSet> target = new HashMap<String, HookingSet>();

	public HttpPlay2ASM() {
		superSet.add("play/mvc/Action");
		superSet.add("play/mvc/Action$Simple");
		AsmUtil.add(target, "play/api/mvc/ActionBuilder$$anon$1",
				"apply(Lplay/api/mvc/Request;)Lscala/concurrent/Future;");
	}

	@Override
	public void reserved(ReservedSet classSet) {
	}

	@Override
	public ClassVisitor transform(final ClassVisitor cv, final String className, final ClassDesc classDesc) {
		if (!ConfHook.hook_http_enabled) {
			return cv;
		}

		// Only the immediate superclass is compared, so a class that extends a subclass of Action
		// is not matched here.
		if (superSet.contains(classDesc.superName)) {
			return new HttpPlay2CV(cv, className, null);
		}
		HookingSet mset = target.get(className);
		if (mset != null) {
			return new HttpPlay2CV(cv, className, mset);
		}

		return cv;
	}
}
