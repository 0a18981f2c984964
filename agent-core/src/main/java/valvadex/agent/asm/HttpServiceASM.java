/*
 * Selects HTTP servlet and filter classes for HttpServiceCV, but only when hook_http_enabled is
 * set. servlets and filters start from configured class lists. When hook_http_default_enabled is
 * set, the constructor also adds HttpServlet, several container classes and the Filter interface.
 * transform accepts a class that is in WeavingHookSet.http, listed in servlets, a direct subclass
 * of HttpServlet, or a direct implementer of a listed filter interface.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.asm.weaving.WeavingHookSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class HttpServiceASM extends IASM implements Opcodes {
	public HashSet<String> servlets = HookingSet.getHookingClassSet(ConfHook.hook_httpservlet_classes);
	public HashSet<String> filters = HookingSet.getHookingClassSet(ConfHook.hook_http_filters);

	public static final String httpServlet = "javax/servlet/http/HttpServlet";
	public HttpServiceASM() {
		if (ConfHook.hook_http_default_enabled) {
			servlets.add(httpServlet);
			servlets.add("org/apache/catalina/filters/FilterBase");
			servlets.add("weblogic/servlet/jsp/JspBase");
			servlets.add("org/apache/catalina/core/ApplicationFilterChain");
			filters.add("javax/servlet/Filter");
		}
	}

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(servlets);
		// Filter is reported as a reserved interface even when the default hooks are off.
		classSet.addInterface("javax/servlet/Filter");
	}

	@Override
	public ClassVisitor transform(final ClassVisitor cv, final String className, final ClassDesc classDesc) {
		if (!ConfHook.hook_http_enabled) {
			return cv;
		}

		HookingSet hset = WeavingHookSet.http.get(className);
		if (hset != null) {
			return new HttpServiceCV(cv, className);
		}

		if (servlets.contains(className)) {
			return new HttpServiceCV(cv, className);
		}
		if (httpServlet.equals(classDesc.superName)) {
			return new HttpServiceCV(cv, className);
		}

		// Only the interfaces declared on the class itself are checked, not those inherited from
		// its superclasses.
		for (int i = 0; i < classDesc.interfaces.length; i++) {
			if (filters.contains(classDesc.interfaces[i])) {
				return new HttpServiceCV(cv, className);
			}
		}
		return cv;
	}
}
