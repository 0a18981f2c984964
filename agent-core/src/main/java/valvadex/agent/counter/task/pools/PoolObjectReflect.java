package valvadex.agent.counter.task.pools;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import valvadex.agent.Configure;

/**
 * Reads a number from a pool object by calling one of its no-arg getters by name. Methods are
 * looked up once per class and name (a missing one too); a getter listed in dbpool_ignore_method
 * is never called.
 */
public class PoolObjectReflect {
	/**
	 * Guarded by synchronizing on itself; a null value records a name already looked up and not
	 * found.
	 */
	private static final Map<Class<?>, Map<String, Method>> methods = new WeakHashMap<Class<?>, Map<String, Method>>();

	public static int getInt(Object target, String methodName) throws Exception {
		return call(target, methodName).intValue();
	}

	public static long getLong(Object target, String methodName) throws Exception {
		return call(target, methodName).longValue();
	}

	private static Number call(Object target, String methodName) throws Exception {
		// Ignored names fail as NoSuchMethodException, so callers fall back just as for a missing
		// getter.
		if (Configure.getInstance().dbpool_ignore_method.contains(methodName))
			throw new NoSuchMethodException(methodName + " is in dbpool_ignore_method");
		Method m = find(target.getClass(), methodName);
		if (m == null)
			throw new NoSuchMethodException(target.getClass().getName() + "." + methodName + "()");
		Object v = m.invoke(target);
		if (v instanceof Number)
			return (Number) v;
		// A null or non-numeric result raises IllegalStateException, which the collector does not
		// treat as a missing method.
		throw new IllegalStateException(target.getClass().getName() + "." + methodName + "() returned " + v);
	}

	private static Method find(Class<?> c, String name) {
		synchronized (methods) {
			Map<String, Method> byName = methods.get(c);
			if (byName == null) {
				byName = new HashMap<String, Method>();
				methods.put(c, byName);
			}
			if (byName.containsKey(name))
				return byName.get(name);
			Method m = null;
			// public ones first (inherited included), then any declared one up the hierarchy
			try {
				m = c.getMethod(name);
			} catch (NoSuchMethodException e) {
				for (Class<?> k = c; m == null && k != null; k = k.getSuperclass()) {
					try {
						m = k.getDeclaredMethod(name);
					} catch (NoSuchMethodException e1) {
					}
				}
			}
			if (m != null) {
				try {
					// If access cannot be granted the method is still cached, and invoke may then
					// fail.
					m.setAccessible(true);
				} catch (Throwable t) {
				}
			}
			byName.put(name, m);
			return m;
		}
	}
}
