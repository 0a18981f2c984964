package valvadex.agent.asm;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.AgentTransformer;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Finds common super classes for frame computation by reading class files from the loader of the
 * class being transformed (AgentTransformer.hookingCtx), so no class is loaded during a transform.
 * A type that cannot be read makes the answer java/lang/Object.
 */
public class ValvaDexClassWriter extends ClassWriter {
	private static final String OBJECT = "java/lang/Object";

	public ValvaDexClassWriter(int flags) {
		super(flags);
	}

	@Override
	protected String getCommonSuperClass(String type1, String type2) {
		if (type1.equals(type2))
			return type1;
		// Object is a super class of every class, so either side being Object ends the search
		// without reading any class file.
		if (OBJECT.equals(type1) || OBJECT.equals(type2))
			return OBJECT;
		try {
			ClassLoader loader = AgentTransformer.hookingCtx.get();
			List<String> chain1 = superChain(type1, loader);
			List<String> chain2 = superChain(type2, loader);
			// An interface or an unreadable type on either side makes the answer Object.
			if (chain1 == null || chain2 == null)
				return OBJECT;
			// The first class of type1's chain that is also in type2's chain is the nearest
			// common super class; when one type extends the other, that is the other type.
			for (int i = 0; i < chain1.size(); i++) {
				// For example, ArrayList gives [ArrayList, AbstractList, AbstractCollection,
				// Object] and LinkedList gives [LinkedList, AbstractSequentialList, AbstractList,
				// AbstractCollection, Object], so the first match is AbstractList.
				if (chain2.contains(chain1.get(i)))
					return chain1.get(i);
			}
		} catch (Throwable t) {
		}
		return OBJECT;
	}

	/**
	 * The type and its super classes up to java/lang/Object, or null when the type is an interface
	 * or a class file in the chain cannot be read.
	 */
	private static List<String> superChain(String type, ClassLoader loader) {
		List<String> chain = new ArrayList<String>();
		String name = type;
		// The loop stops at Object or at a null super name, and Object is appended exactly once
		// after it.
		while (name != null && !OBJECT.equals(name)) {
			ClassReader cr = read(name, loader);
			if (cr == null)
				return null;
			if ((cr.getAccess() & Opcodes.ACC_INTERFACE) != 0)
				return null;
			chain.add(name);
			name = cr.getSuperName();
		}
		chain.add(OBJECT);
		return chain;
	}

	private static ClassReader read(String name, ClassLoader loader) {
		InputStream in = null;
		try {
			String res = name + ".class";
			in = loader != null ? loader.getResourceAsStream(res) : ClassLoader.getSystemResourceAsStream(res);
			if (in == null)
				return null;
			return new ClassReader(in);
		} catch (Throwable t) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Throwable t) {
				}
			}
		}
	}
}
