/*
 * Selects classes for collection-holder weaving. The constructor fills target from the
 * collection_nonstatic_holders setting through HookingSet, and reserved reports those names to the
 * ReservedSet. transform logs each class whose name is in target and wraps its visitor in a
 * CollectionHolderCV.
 */
package valvadex.agent.asm;

import java.util.HashSet;
import java.util.Set;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfCollection;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.AnsiPrint;

public class CollectionHolderASM extends IASM implements Opcodes {
	public Set<String> target = new HashSet<String>();

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public CollectionHolderASM() {
		target.clear();
		target.addAll(HookingSet.getHookingClassSet(ConfCollection.collection_nonstatic_holders));
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (target.contains(className)) {
			Logger.println("BCI", AnsiPrint.red("collection-holder: " + className));
			return new CollectionHolderCV(cv, className);
		}
		return cv;
	}
}
