/*
 * Decides which classes get the Play 2 reject hook, using three configured lists. A class
 * qualifies when its name matches a class pattern, when its direct superclass is listed, or when
 * one of its directly declared interfaces is listed. A qualifying class is wrapped in
 * Play2RejectCV and any other class passes through untouched. No class is reserved here.
 */
package valvadex.agent.asm;

import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSetUtil;
import valvadex.agent.conf.ConfThrottle;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.StrMatch;
import valvadex.util.StringSet;

public class Play2RejectASM extends IASM implements Opcodes {
	private List<StrMatch> target = HookingSetUtil.getMatchList(ConfThrottle.throttle_play2reject_classes);
	private StringSet supers = HookingSetUtil.getStringSet(ConfThrottle.throttle_play2reject_supers);
	private StringSet interfaces = HookingSetUtil.getStringSet(ConfThrottle.throttle_play2reject_interfaces);

	@Override
	public void reserved(ReservedSet classSet) {
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// Patterns are tried first and the first pattern that matches wins. The superclass and the
		// interfaces are checked only when no pattern matches.
		for (int i = 0; i < target.size(); i++) {
			StrMatch match = target.get(i);
			if (match.include(className)) {
				return new Play2RejectCV(cv, className);
			}

		}
		
		if (supers.hasKey(classDesc.superName)) {
			return new Play2RejectCV(cv, className);
		}
		
		// The interface loop is skipped when nothing is configured or the class declares no
		// interfaces, so a null interface array is never indexed.
		if (interfaces.size()>0 && classDesc.interfaces!=null) {
			for (int i=0;i<classDesc.interfaces.length;i++) {
				if (interfaces.hasKey(classDesc.interfaces[i])) {
					return new Play2RejectCV(cv, className);
				}
			}
		}

		return cv;
	}

}
