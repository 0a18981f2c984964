/*
 * Registers one fixed hook: the onThrowable method of the class play/libs/WS$WSRequest$1. That
 * class is reserved by name, and transform wraps it in PlayWSRequestThrowableHandlerCV only on an
 * exact name match.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class PlayWSRequestThrowableHandlerASM extends IASM implements Opcodes {
	private Map<String, HookingSet> reserved = new HashMap<String, HookingSet>();

	public PlayWSRequestThrowableHandlerASM() {
		// The key is the class's internal, slash-separated name, which is the form transform
		// receives as className.
		AsmUtil.add(reserved, "play/libs/WS$WSRequest$1", "onThrowable");
	}

	@Override
	public void reserved(ReservedSet classSet) {
		// ReservedSet converts these names to dotted form.
		classSet.addClass(reserved.keySet());
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		HookingSet mset = reserved.get(className);
		if (mset != null) {
			return new PlayWSRequestThrowableHandlerCV(cv, mset, className);
		}
		return cv;
	}

}
