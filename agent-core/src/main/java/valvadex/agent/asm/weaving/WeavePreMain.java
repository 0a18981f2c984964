/*
 * Weaves a target package's classes against a master package. setMasterPackage must run first: it
 * records the master and the class names it can weave. weaving(targetPkg) then rewrites each
 * matching class through WeaveMain.doWeavingReal and writes the staged results back.
 */
package valvadex.agent.asm.weaving;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.Logger;
import valvadex.util.Pair;

public class WeavePreMain {
 	
	/**
	 * Both fields stay null until setMasterPackage runs, so weaving returns early and leaves the
	 * target untouched.
	 */
	static WeavePackage weaveMasterPkg;
 
	static String[] valvadex_api_classes;
	
	public static void setMasterPackage(WeavePackage w) {
		weaveMasterPkg = w;
		valvadex_api_classes = w.weavingEntry.keyArray();
	}
	
	
	public static void weaving(WeavePackage targetPkg) {
		if (weaveMasterPkg==null)
			return;
		
		List<Pair<String, byte[]>> targetPkgList = new ArrayList<Pair<String, byte[]>>();
		byte[] classBytes;

		for (int i = 0; i < valvadex_api_classes.length; i++) {
			String className = valvadex_api_classes[i];
			classBytes = targetPkg.addClassEntry.get(className);
			if (classBytes != null)
				targetPkgList.add(new Pair<String, byte[]>(className, classBytes));
		}

		// When no master class name is in the target, there is nothing to weave.
		if (targetPkgList.size() == 0)
			return;
		
		// Results are staged here and written into targetPkg only after the loop ends. An
		// exception part-way is logged and leaves addClassEntry unchanged.
		Map<String, byte[]> newAddClass = new HashMap<String, byte[]>();
		try {
			for (Pair<String, byte[]> p : targetPkgList) {
				byte[] bytes = weaving(newAddClass, weaveMasterPkg.weavingEntry.get(p.getLeft()), p.getRight());
				newAddClass.put(p.getLeft(), bytes);
			}
			targetPkg.addClassEntry.putAll(newAddClass);
		} catch (Exception e) {
			Logger.println(e.toString());
		}
	}
	
	private static byte[] weaving(Map<String, byte[]> addNewClass, ClassNodeX weavingClassNode, byte[] classfileBuffer) throws IOException {
		// Classes that the weaving node's parent package adds are carried into the staged map
		// along with the woven bytes.
		Map<String, byte[]> addNewEntry = weavingClassNode.parent.addClassEntry;

		if (addNewEntry != null && addNewEntry.size() > 0)
			addNewClass.putAll(addNewEntry);

		return WeaveMain.doWeavingReal(weavingClassNode, classfileBuffer);
	}
}
