package valvadex.agent.asm.weaving;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.SkipMethod;
import valvadex.agent.api.weaving.Tracing;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.Method;
import valvadex.org.objectweb.asm.tree.AnnotationNode;
import valvadex.org.objectweb.asm.tree.ClassNode;
import valvadex.org.objectweb.asm.tree.FieldNode;
import valvadex.org.objectweb.asm.tree.MethodNode;
import valvadex.util.LinkedMap;

/**
 * A parsed class with its methods keyed by name and descriptor and its fields by name. A plug-in
 * class (buildWeave) also reads its annotations: @Weaving makes it a template for the class it is
 * named after, @SkipLoad drops it, and without either it is a helper to inject.
 */
public class ClassNodeX extends ClassNode {
	private static final String WEAVING = Type.getDescriptor(Weaving.class);
	private static final String SKIP_LOAD = Type.getDescriptor(SkipLoad.class);
	private static final String SKIP_METHOD = Type.getDescriptor(SkipMethod.class);
	private static final String TRACING = Type.getDescriptor(Tracing.class);

	public WeavePackage parent;
	/**
	 * "class", "super", "interface" or "ignore"; null for a helper class.
	 */
	public String match;
	public String realClassName;
	public boolean hasPrefix;
	public String prefix;

	/**
	 * Keys are name plus descriptor, so overloads stay separate; insertion keeps the order of the
	 * methods list.
	 */
	public LinkedMap<Method, MethodNodeWrap> methodMap = new LinkedMap<Method, MethodNodeWrap>();
	public Map<String, FieldNode> fieldMap = new HashMap<String, FieldNode>();

	public ClassNodeX() {
		super(IASM.API);
	}

	public void buildNormal() {
		realClassName = name;
		for (int i = 0; i < methods.size(); i++) {
			MethodNode m = methods.get(i);
			// i is the method's index in methods.
			methodMap.put(new Method(m.name, m.desc), new MethodNodeWrap(i, m));
		}
		for (FieldNode f : fields) {
			// Fields with the same name keep the last one.
			fieldMap.put(f.name, f);
		}
	}

	public void buildWeave() {
		buildNormal();
		// The annotation is found with either retention; the visible one is taken first.
		AnnotationNode an = find(visibleAnnotations, invisibleAnnotations, WEAVING);
		if (an != null) {
			// An AnnotationNode holds only the values written at the use site, so this default
			// applies when match is omitted.
			match = value(an, "match", "class");
			String pre = value(an, "prefix", "");
			if (pre.length() > 0) {
				hasPrefix = true;
				prefix = pre.replace('.', '/');
			}
		} else if (find(visibleAnnotations, invisibleAnnotations, SKIP_LOAD) != null) {
			match = "ignore";
		}

		for (int i = 0; i < methods.size(); i++) {
			MethodNode m = methods.get(i);
			if (find(m.visibleAnnotations, m.invisibleAnnotations, SKIP_METHOD) != null) {
				// buildNormal above has put every method into methodMap, so get finds this one.
				methodMap.get(new Method(m.name, m.desc)).skip = true;
			}
			AnnotationNode tr = find(m.visibleAnnotations, m.invisibleAnnotations, TRACING);
			// Helper classes (match null) and ignored classes register no tracing entries.
			if (tr != null && match != null && !"ignore".equals(match)) {
				// @Tracing(tx="http") marks an HTTP entry, any other value a service entry.
				String tx = value(tr, "tx", "");
				WeavingHookSet.add("http".equalsIgnoreCase(tx) ? WeavingHookSet.http : WeavingHookSet.service,
						realClassName, m.name + m.desc);
			}
		}
	}

	private static AnnotationNode find(List<AnnotationNode> visible, List<AnnotationNode> invisible, String desc) {
		AnnotationNode an = find(visible, desc);
		return an != null ? an : find(invisible, desc);
	}

	private static AnnotationNode find(List<AnnotationNode> list, String desc) {
		if (list == null)
			return null;
		for (AnnotationNode an : list) {
			if (desc.equals(an.desc))
				return an;
		}
		return null;
	}

	private static String value(AnnotationNode an, String key, String def) {
		if (an.values == null)
			return def;
		// values alternate name, value
		for (int i = 0; i + 1 < an.values.size(); i += 2) {
			if (key.equals(an.values.get(i)))
				return String.valueOf(an.values.get(i + 1));
		}
		return def;
	}
}
