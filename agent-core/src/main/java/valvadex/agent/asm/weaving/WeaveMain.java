/*
 * Loads weaving plugins and merges their weaving classes into target classes as the target classes
 * are loaded. load() gathers packages from the plugin directory and from embedded jars, then
 * registers their weaving classes into three static lookup tables: one for the exact class, one
 * for the superclass and one for the interface. weaving(loader, bytes, desc) looks up a weaving
 * class for the class being loaded. It first defines the plugin's helper classes in the target
 * loader, then rewrites the target's methods, constructors and fields using the weaving class's
 * bytecode. load() must run before lookups, because the tables start empty.
 */
package valvadex.agent.asm.weaving;

import static valvadex.org.objectweb.asm.Opcodes.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.conf.ConfWeaving;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.JSRInlinerAdapter;
import valvadex.org.objectweb.asm.commons.Method;
import valvadex.org.objectweb.asm.tree.AbstractInsnNode;
import valvadex.org.objectweb.asm.tree.FieldNode;
import valvadex.org.objectweb.asm.tree.MethodInsnNode;
import valvadex.org.objectweb.asm.tree.MethodNode;
import valvadex.util.AnsiPrint;
import valvadex.util.FileUtil;
import valvadex.util.LinkedMap;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLinkedSet;
import valvadex.util.SystemUtil;

public class WeaveMain {
	/**
	 * Set at the end of load(); true once any of the three tables holds an entry.
	 */
	static boolean _hasWeave = false;

	/**
	 * Weaving classes keyed by the realClassName that WeavePackage.regist uses. For each name, the
	 * first package registered keeps the entry.
	 */
	static StringKeyLinkedMap<ClassNodeX> classTable = new StringKeyLinkedMap<ClassNodeX>();
	static StringKeyLinkedMap<ClassNodeX> superTable = new StringKeyLinkedMap<ClassNodeX>();
	static StringKeyLinkedMap<ClassNodeX> interfaceTable = new StringKeyLinkedMap<ClassNodeX>();

	public static void load() {
		StringKeyLinkedMap<WeavePackage> compTable = new StringKeyLinkedMap<WeavePackage>();

		// Plugin jars are searched in <valvadex.home>/instrument, or ./instrument when the
		// property is unset.
		File root;
		// load plugin
		if (ConfWeaving.weaving_plugin_enabled) {
			root = new File(System.getProperty("valvadex.home", "."), "instrument");
			if (root.exists()) {
				File[] files = root.listFiles();
				// listFiles() returns null for a file or an unreadable directory: no plugins then.
				for (File jar : files == null ? new File[0] : files) {
					if (!jar.isFile() || !jar.getName().endsWith(".jar"))
						continue;
					// Directory plugins are pushed before embedded ones, so a directory jar with
					// the same name shadows the embedded copy.
					push(compTable, event(WeavePackage.load(jar)));
				}
			}
		}
		StringLinkedSet reserved = ConfWeaving.weaving_reserved;
		if (reserved != null && reserved.size() > 0) {
			StringEnumer en = reserved.elements();
			while (en.hasMoreElements()) {
				String jarname = en.nextString();
				// A reserved name with no /weaving/<name>.jar resource, or an empty one, is
				// skipped.
				byte[] buf = embWeavingPlugin(jarname);
				int len = buf == null ? 0 : buf.length;
				if (len > 0) {
					push(compTable, WeavePackage.load(jarname, buf));
				}
			}

		}

		// The API package is taken out and registered first, so its weaving classes win any name
		// clash in the tables. Later packages only log a warning for the clash.
		WeavePackage api = compTable.remove(ConfWeaving.WEAVING_VALVADEX_WEAVING_API_PLUGIN);
		if (api != null) {
			if (api.parseBytes()) {
				api.regist(classTable, superTable, interfaceTable);
				// Raw class bytes are no longer needed once parsed and registered.
				api.rawEntry = null;
				// api가 최초로 확인된것임.
				WeavePreMain.setMasterPackage(api);
				Logger.println("Weaving", AnsiPrint.green("Load " + api.toString()));
			}
		}

		Enumeration<WeavePackage> en = compTable.values();
		while (en.hasMoreElements()) {
			WeavePackage w = en.nextElement();
			// A package whose parse fails, for example because it was built for a newer JDK, is
			// not registered.
			if (w.parseBytes()) {
				// Packages carrying valvadex classes are pre-woven before registration, so their
				// weaving classes go into the tables in pre-woven form.
				if (w.hasValvadexClassInEntry) {
					WeavePreMain.weaving(w);
				}

				w.regist(classTable, superTable, interfaceTable);
				w.rawEntry = null;

				if (w.hasValvadexClassInEntry) {
					Logger.println("Weaving", AnsiPrint.green("Load " + w + " pre-woven"));
				} else {
					Logger.println("Weaving", AnsiPrint.green("Load " + w));
				}
			}
		}

		// Computed once per load() call; helper-only packages leave it false.
		_hasWeave = classTable.size() > 0 || superTable.size() > 0 || interfaceTable.size() > 0;

	}

	/**
	 * Notifies WConf that a directory plugin was loaded; any failure there is ignored so it cannot
	 * stop loading.
	 */
	private static WeavePackage event(WeavePackage p) {
		try {
			WConf.loaded(p.name);
		} catch (Throwable t) {
		}
		return p;
	}

	/**
	 * Keeps the first package for each name; a later package with the same name is dropped
	 * silently, and null is ignored.
	 */
	private static void push(StringKeyLinkedMap<WeavePackage> table, WeavePackage newComp) {

		if (newComp == null) {
			return;
		}
		WeavePackage w = table.get(newComp.name);
		if (w == null) {
			table.put(newComp.name, newComp);
			return;
		}

	}

	/**
	 * Reads an embedded plugin jar from the agent's classpath; it returns null when the resource
	 * is missing or reading fails.
	 */
	private static byte[] embWeavingPlugin(String jarname) {
		try {
			byte[] newBytes = null;
			InputStream is = JavaAgent.class.getResourceAsStream("/weaving/" + jarname + ".jar");
			if (is != null) {
				newBytes = FileUtil.readAll(is);
				is.close();
			}
			return newBytes;
		} catch (Exception e) {
		}
		return null;
	}

	public static ClassNodeX getForThis(String name) {
		return classTable.get(name);
	}

	public static ClassNodeX getForSuper(String name) {
		return superTable.get(name);
	}

	public static ClassNodeX getForInterface(String name) {
		return interfaceTable.get(name);
	}

	/**
	 * Read once at class initialisation from the system property weaving_dump.
	 */
	static boolean weaving_dump_enabled = "true".equalsIgnoreCase(System.getProperty("weaving_dump"));

	/**
	 * Helper classes must be defined in the target loader before the woven class runs, because the
	 * woven code may refer to them.
	 */
	public static byte[] weaving(ClassLoader loader, ClassNodeX weavingClassNode, byte[] classfileBuffer)
			throws IOException {
		loadNotWeaving(loader, weavingClassNode);
		return doWeavingReal(weavingClassNode, classfileBuffer);
	}

	/**
	 * Parses the target, applies each concrete, non-skipped weaving method and adds the new
	 * fields, then reserialises. Renaming the weaving class's owner to the target's name lets the
	 * copied bytecode refer to the target.
	 */
	static byte[] doWeavingReal(ClassNodeX weavingClassNode, byte[] classfileBuffer) {
		ClassNodeX originClassNode = new ClassNodeX();

		ClassReader cr = new ClassReader(classfileBuffer);
		cr.accept(originClassNode, ClassReader.EXPAND_FRAMES);
		originClassNode.buildNormal();

		// A newer weaving class only produces a warning; weaving still proceeds.
		if (weavingClassNode.version > originClassNode.version) {
			Logger.println("Weaving", AnsiPrint.yellow("Warning ") + weavingClassNode.name + ","
					+ AnsiPrint.red("weaving-class-ver("
							+ SystemUtil.getJavaVersion(weavingClassNode.version)
							+ ") is higher then target-class-ver("
							+ SystemUtil.getJavaVersion(originClassNode.version)
							+ ")"));
		}

		Enumeration<LinkedMap.LinkedEntry<Method, MethodNodeWrap>> en = weavingClassNode.methodMap.entries();
		while (en.hasMoreElements()) {
			LinkedMap.LinkedEntry<Method, MethodNodeWrap> ent = en.nextElement();

			if (AsmUtil.isAbstract(ent.getValue().method.access)) {
				continue;
			}

			MethodNodeWrap value = ent.getValue();
			if (value.skip) {
				continue;
			}

			Method selectKey = ent.getKey();

			MethodNodeWrap weavingMethodWrap = ent.getValue();
			MethodNode weavingMethodNode = WeaveUtil.replace(weavingMethodWrap.method, weavingClassNode.name,
					originClassNode.name);

			if (weavingMethodNode.name.equals("<clinit>")) {
				weavingClassConstructor(selectKey, originClassNode, weavingMethodNode);
				continue;
			}
			if (weavingMethodNode.name.equals("<init>")) {
				if (WeaveUtil.isEmptyConst(weavingMethodNode)) {
					continue;
				} else {
					weavingConstructor(selectKey, originClassNode, weavingMethodNode);
					continue;
				}
			}

			// A method that exists only in the weaving class is copied in. It is copied only if it
			// never calls the origin method, since there is no original to call.
			if (!originClassNode.methodMap.containsKey(selectKey)) {
				if (!weavingMethodWrap.hasChecked) {
					weavingMethodWrap.isOriginMethodCall = OriginMethodCall
							.findOriginMethodCall(weavingMethodNode.instructions) != null;
				}

				if (!weavingMethodWrap.isOriginMethodCall) {

					// The index records the method's position in methods, so later replacements
					// can set it in place.
					originClassNode.methodMap.put(selectKey,
							new MethodNodeWrap(originClassNode.methods.size(), weavingMethodNode));
					originClassNode.methods.add(weavingMethodNode);
				}

				continue;
			}

			MethodNodeWrap oldOrigin = originClassNode.methodMap.get(selectKey);
			// A static/instance mismatch abandons the whole class and returns the unmodified
			// bytes, discarding any changes already made in this loop.
			if (AsmUtil.isStatic(oldOrigin.method.access) != AsmUtil.isStatic(weavingMethodNode.access)) {
				Logger.println("Weaving",
						"weaving fail, different static/nonstatic, " + originClassNode.name + " " + selectKey);
				return classfileBuffer;
			}

			{
				OriginMethodCall replaceResult = new OriginMethodCall(originClassNode.name, weavingMethodNode).replace();
				// The woven method takes the original's access flags, so the weaving class cannot
				// change its visibility or static-ness.
				replaceResult.getMethodNode().access = oldOrigin.method.access;

				if (replaceResult.isMerged()) {

					// When merged, the original body is kept under the name "$$"+name at its old
					// index. The woven method is appended under the original key and takes over
					// both annotation sets. The original's annotations are cleared so they are not
					// duplicated on it.
					oldOrigin.method.name = "$$" + oldOrigin.method.name;

					MethodNode orgMethod = oldOrigin.method;
					MethodNode destMethod = replaceResult.getMethodNode();
					destMethod.visibleAnnotations = WeaveUtil.merge(orgMethod.visibleAnnotations,
							destMethod.visibleAnnotations);
					destMethod.invisibleAnnotations = WeaveUtil.merge(orgMethod.invisibleAnnotations,
							destMethod.invisibleAnnotations);
					if (orgMethod.visibleAnnotations != null)
						orgMethod.visibleAnnotations.clear();
					if (orgMethod.invisibleAnnotations != null)
						orgMethod.invisibleAnnotations.clear();
					originClassNode.methodMap.put(new Method(orgMethod.name, orgMethod.desc),
							new MethodNodeWrap(oldOrigin.index, orgMethod));
					originClassNode.methodMap.put(selectKey,
							new MethodNodeWrap(originClassNode.methods.size(), destMethod));
					originClassNode.methods.add(destMethod);
				} else {

					// Without a merge, the woven method replaces the original at the same index
					// and carries the merged annotations.
					MethodNode orgMethod = oldOrigin.method;
					MethodNode destMethod = replaceResult.getMethodNode();
					destMethod.visibleAnnotations = WeaveUtil.merge(orgMethod.visibleAnnotations,
							destMethod.visibleAnnotations);
					destMethod.invisibleAnnotations = WeaveUtil.merge(orgMethod.invisibleAnnotations,
							destMethod.invisibleAnnotations);
					originClassNode.methodMap.put(selectKey, new MethodNodeWrap(oldOrigin.index, destMethod));
					originClassNode.methods.set(oldOrigin.index, destMethod);
				}
			}

		}

		// fields
		for (FieldNode fieldNode : weavingClassNode.fields) {
			String fieldName = fieldNode.name;
			// A field already present in the target is left as it is; the weaving class's field of
			// the same name is ignored.
			if (!originClassNode.fieldMap.containsKey(fieldName)) {
				originClassNode.fieldMap.put(fieldName, fieldNode);
				originClassNode.fields.add(fieldNode);
			}
		}

		byte[] b = WeaveUtil.toBytes(originClassNode);
		if (weaving_dump_enabled) {
			// The dump goes to the working directory as the dotted class name, for example a/b/C
			// becomes ./a.b.C.class.
			String outfile = "./" + originClassNode.name.replace('/', '.') + ".class";
			FileUtil.save(outfile, b);
			System.out.println("weaving dump: " + outfile);

		}
		return b;
	}

	/**
	 * A new constructor is added as it is. For an existing one, the weaving body is stripped of
	 * its super/this call and becomes an instance method "$$init" with the same descriptor. The
	 * original constructor then calls it before each return.
	 */
	private static void weavingConstructor(Method selectKey, ClassNodeX originClassNode,
			MethodNode weavingMethodNode) {

		MethodNodeWrap orgInit = originClassNode.methodMap.get(selectKey);
		if (orgInit == null) {
			originClassNode.methodMap.put(new Method(weavingMethodNode.name, weavingMethodNode.desc),
					new MethodNodeWrap(originClassNode.methods.size(), weavingMethodNode));
			originClassNode.methods.add(weavingMethodNode);
		} else {
			final MethodNode weaveInit = resetConstToNormal(weavingMethodNode);
			weaveInit.name = "$$init";

			final String className = originClassNode.name;

			MethodNode newInit = WeaveUtil.newMethodNode(orgInit.method);
			orgInit.method.accept(new MethodVisitor(IASM.API, newInit) {
				public void visitInsn(int opcode) {
					// Every return opcode from IRETURN to RETURN gets the call inserted before it.
					// This loads this and then each parameter from its slot. For the descriptor
					// (IJLjava/lang/String;)V it emits ILOAD 1, LLOAD 2 (a long takes two slots)
					// and ALOAD 4.
					if (opcode >= IRETURN && opcode <= RETURN) {
						mv.visitVarInsn(ALOAD, 0);
						int sidx = 1;
						Type[] paramTypes = Type.getArgumentTypes(weaveInit.desc);
						for (int i = 0; i < paramTypes.length; i++) {
							Type type = paramTypes[i];
							switch (type.getSort()) {
							case Type.BOOLEAN:
							case Type.CHAR:
							case Type.BYTE:
							case Type.SHORT:
							case Type.INT:
								mv.visitVarInsn(ILOAD, sidx);
								break;
							case Type.FLOAT:
								mv.visitVarInsn(FLOAD, sidx);
								break;
							case Type.LONG:
								mv.visitVarInsn(LLOAD, sidx);
								break;
							case Type.DOUBLE:
								mv.visitVarInsn(DLOAD, sidx);
								break;
							default:
								mv.visitVarInsn(ALOAD, sidx);
								break;
							}
							sidx += type.getSize();
						}
						mv.visitMethodInsn(INVOKEVIRTUAL, className, weaveInit.name, weaveInit.desc, false);
					}

					mv.visitInsn(opcode);
				}
			});

			originClassNode.methodMap.put(selectKey, new MethodNodeWrap(orgInit.index, newInit));
			originClassNode.methods.set(orgInit.index, newInit);

			originClassNode.methodMap.put(new Method(weaveInit.name, weaveInit.desc),
					new MethodNodeWrap(originClassNode.methods.size(), weaveInit));
			originClassNode.methods.add(weaveInit);
		}
	}

	/**
	 * As with constructors: an existing static initialiser gets the weaving one copied as static
	 * "$$clinit", which is invoked before each return opcode of the original.
	 */
	private static void weavingClassConstructor(Method selectKey, ClassNodeX originClassNode,
			MethodNode weavingMethodNode) {

		MethodNodeWrap orgInit = originClassNode.methodMap.get(selectKey);
		if (orgInit == null) {
			originClassNode.methodMap.put(new Method(weavingMethodNode.name, weavingMethodNode.desc),
					new MethodNodeWrap(originClassNode.methods.size(), weavingMethodNode));
			originClassNode.methods.add(weavingMethodNode);
		} else {
			final MethodNode weaveInit = WeaveUtil.copy(weavingMethodNode);
			weaveInit.name = "$$clinit";

			final String className = originClassNode.name;

			MethodNode newInit = WeaveUtil.newMethodNode(orgInit.method);
			orgInit.method.accept(new MethodVisitor(IASM.API, newInit) {
				public void visitInsn(int opcode) {
					if (opcode >= IRETURN && opcode <= RETURN) {
						mv.visitMethodInsn(INVOKESTATIC, className, weaveInit.name, weaveInit.desc, false);
					}
					mv.visitInsn(opcode);
				}
			});
			originClassNode.methodMap.put(selectKey, new MethodNodeWrap(orgInit.index, newInit));
			originClassNode.methods.set(orgInit.index, newInit);

			originClassNode.methodMap.put(new Method(weaveInit.name, weaveInit.desc),
					new MethodNodeWrap(originClassNode.methods.size(), weaveInit));
			originClassNode.methods.add(weaveInit);
		}
	}

	/**
	 * Helper classes of the plugin are defined in the target's class loader once per loader and
	 * package map (AddNewClass keeps the pairs).
	 */
	private static void loadNotWeaving(ClassLoader loader, ClassNodeX weaveClass) throws IOException {
		// parent is the WeavePackage the weaving class was parsed from; its helper classes are
		// those with no match.
		Map<String, byte[]> addNewEntry = weaveClass.parent.addClassEntry;
		if (addNewEntry != null && addNewEntry.size() > 0) {
			AddNewClass.addToClassLoader(loader, addNewEntry);
		}
	}

	/**
	 * JSRInlinerAdapter inlines JSR/RET subroutines and writes the result into the fresh node when
	 * the visit ends.
	 */
	public static MethodNode removeJSRInstructions(MethodNode m) {
		MethodNode result = WeaveUtil.newMethodNode(m);
		m.accept(new JSRInlinerAdapter(result, m.access, m.name, m.desc, m.signature, m.exceptions
				.toArray(new String[m.exceptions.size()])));
		return result;
	}

	public static boolean hasWeave() {
		return _hasWeave;
	}

	public static boolean hasInterface() {
		return interfaceTable.size() > 0;
	}

	/**
	 * The exact class name is tried first, then the superclass, then the interfaces in declared
	 * order; the first hit is used. For super and interface matches, a prefix restricts which
	 * subclasses are woven. A prefix miss on an interface returns immediately without trying the
	 * remaining interfaces.
	 */
	public static byte[] weaving(ClassLoader loader, byte[] classfileBuffer, ClassDesc classDesc) throws IOException {
		ClassNodeX weaveClassNode;
		weaveClassNode = getForThis(classDesc.name);
		if (weaveClassNode != null) {
			Logger.println("Weaving", "weaving class " + classDesc.name);
			return weaving(loader, weaveClassNode, classfileBuffer);
		}
		weaveClassNode = getForSuper(classDesc.superName);
		if (weaveClassNode != null) {
			if (weaveClassNode.hasPrefix && !classDesc.name.startsWith(weaveClassNode.prefix)) {
				return classfileBuffer;
			}
			Logger.println("Weaving", "weaving super " + classDesc.name);
			return weaving(loader, weaveClassNode, classfileBuffer);
		}
		if (hasInterface()) {
			for (String inf : classDesc.interfaces) {
				weaveClassNode = getForInterface(inf);
				if (weaveClassNode != null) {
					if (weaveClassNode.hasPrefix && !classDesc.name.startsWith(weaveClassNode.prefix)) {
						return classfileBuffer;
					}
					Logger.println("Weaving", "weaving interface " + classDesc.name);
					return weaving(loader, weaveClassNode, classfileBuffer);
				}
			}
		}

		return classfileBuffer;
	}

	/**
	 * Works on a copy and drops instructions from the front up to and including the first call to
	 * a method named <init>. If no such call exists, the copy ends with no instructions.
	 */
	public static MethodNode resetConstToNormal(MethodNode ctor) {

		MethodNode result = WeaveUtil.copy(ctor);

		// drop everything up to and including the super/this constructor call
		while (result.instructions.size() > 0) {
			AbstractInsnNode insn = result.instructions.getFirst();
			result.instructions.remove(insn);
			if (insn.getType() != AbstractInsnNode.METHOD_INSN) {
				continue;
			}
			MethodInsnNode methodInsn = (MethodInsnNode) insn;
			if ("<init>".equals(methodInsn.name)) {
				break;
			}
		}
		return result;
	}
}
