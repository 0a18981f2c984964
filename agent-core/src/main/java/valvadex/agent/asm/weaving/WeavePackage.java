/*
 * Holds one weaving plugin jar, read from a file or from bytes, and sorts its classes. Loading
 * fills rawEntry with class bytes. parseBytes() turns each class into a ClassNodeX and splits the
 * classes into weaving classes (weavingEntry) and helper classes to be injected (addClassEntry).
 * regist() then copies the weaving classes into the caller's class, super or interface tables,
 * according to each class's match kind.
 */
package valvadex.agent.asm.weaving;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfWeaving;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.util.AnsiPrint;
import valvadex.util.ArrayUtil;
import valvadex.util.BitUtil;
import valvadex.util.FileUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.SystemUtil;

public class WeavePackage {

	public final String name;
	/**
	 * Class bytes collected at load time; the caller sets it to null after registration.
	 */
	public StringKeyLinkedMap<byte[]> rawEntry = new StringKeyLinkedMap<byte[]>();
	public StringKeyLinkedMap<ClassNodeX> weavingEntry = new StringKeyLinkedMap<ClassNodeX>();
	/**
	 * Helper class bytes keyed by realClassName, later defined in the target class loader.
	 */
	public Map<String, byte[]> addClassEntry = new HashMap<String, byte[]>();

	public WeavePackage(String name) {
		this.name = name;
	}

	/**
	 * The key is the file name without ".jar", as embedded packages use the reserved name, so the
	 * same plugin from both places gets the same key.
	 */
	public static WeavePackage load(File jar) {
		WeavePackage wb = new WeavePackage(StringUtil.cutOut(jar.getName(), ".jar"));
		wb.loadJarFile(jar);
		return wb;
	}

	public static WeavePackage load(String name, byte[] b) {
		WeavePackage wb = new WeavePackage(name);
		wb.loadBytes(b);
		return wb;
	}

	/**
	 * Only entries ending in .class with non-empty content are kept. Any error is logged and
	 * leaves the entries read so far; the jar is closed in every case.
	 */
	private void loadJarFile(File jar) {
		JarFile jarFile = null;
		try {
			jarFile = new JarFile(jar);

			for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();) {
				JarEntry entry = entries.nextElement();
				String name = entry.getName();

				if (!name.endsWith(".class"))
					continue;

				InputStream is = jarFile.getInputStream(entry);
				byte[] bytes = FileUtil.readAll(is);
				if (!ArrayUtil.isEmpty(bytes)) {
					rawEntry.put(StringUtil.cutOut(name, "."), bytes);
				}
			}
		} catch (Throwable t) {
			Logger.println("Load Error: " + jar.getAbsolutePath(), t);
		} finally {
			FileUtil.close(jarFile);
		}
	}

	private void loadBytes(byte[] bytes) {
		JarInputStream jar = null;
		try {
			jar = new JarInputStream(new ByteArrayInputStream(bytes));
			for (JarEntry ent = jar.getNextJarEntry(); ent != null; ent = jar.getNextJarEntry()) {
				// readAll reads the current entry only, because JarInputStream stops each read at
				// the end of the entry.
				byte[] buff = FileUtil.readAll(jar);
				if (buff == null)
					continue;
				if (!ArrayUtil.isEmpty(buff)) {
					if (ent.getName().endsWith(".class")) {
						rawEntry.put(ent.getName(), buff);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			FileUtil.close(jar);
		}
	}

	/**
	 * Set by parseBytes when a valvadex-named helper class appears outside the API plugin;
	 * WeaveMain then pre-weaves the package.
	 */
	public boolean hasValvadexClassInEntry = false;

	/**
	 * Returns false when there are no entries, or on the first class whose major version exceeds
	 * the running JVM's. Nodes parsed before that point stay in the maps.
	 */
	public boolean parseBytes() {
		if (rawEntry == null || rawEntry.size() == 0) {
			return false;
		}
		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<byte[]>> en = rawEntry.entries();
		while (en.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<byte[]> ent = en.nextElement();
			ClassNodeX node = new ClassNodeX();
			ClassReader cr = new ClassReader(ent.getValue());
			cr.accept(node, 0);
			node.parent = this;
			node.buildWeave();

			// The low 16 bits of the class file version hold the major number, for example 52 for
			// Java 8.
			int major = BitUtil.getLow(node.version);
			if (major > SystemUtil.majorVersion) {
				Logger.println("Weaving", "fail " + toString() + " because " + node.name + " compiled by jdk"
						+ SystemUtil.getJavaVersion(major));
				return false;
			}
			// A class with no match is a helper and is queued for injection. A valvadex-named helper
			// outside the API plugin marks the package for pre-weaving.
			if (node.match == null) {
				// weaving클래스가 아닌것은 모두 추가대상에 넣는다.

				if (node.realClassName.startsWith("valvadex") && !ConfWeaving.WEAVING_VALVADEX_API_PLUGIN.equals(name)) {
					hasValvadexClassInEntry = true;
				}

				addClassEntry.put(node.realClassName, ent.getValue());

			} else {
				// Classes whose match is "ignore" are dropped from both maps.
				if (node.match.equals("ignore"))
					continue;
				weavingEntry.put(node.realClassName, node);
			}
		}

		return true;
	}

	/**
	 * Only the match values "class", "super" and "interface" are registered; any other value is
	 * skipped. An existing entry is never replaced, and a duplicate only produces a warning.
	 */
	public void regist(StringKeyLinkedMap<ClassNodeX> classTable, StringKeyLinkedMap<ClassNodeX> superTable,
			StringKeyLinkedMap<ClassNodeX> interfaceTable) {

		StringEnumer en = weavingEntry.keys();
		while (en.hasMoreElements()) {
			String className = en.nextString();
			ClassNodeX classNode = weavingEntry.get(className);

			ClassNodeX old;
			if (classNode.match.equals("class")) {
				old = classTable.get(className);
				if (old == null)
					classTable.put(className, classNode);
				else
					warning(className, old, classNode);
			} else if (classNode.match.equals("super")) {
				old = superTable.get(className);
				if (old == null)
					superTable.put(className, classNode);
				else
					warning(className, old, classNode);
			} else if (classNode.match.equals("interface")) {
				old = interfaceTable.get(className);
				if (old == null)
					interfaceTable.put(className, classNode);
				else
					warning(className, old, classNode);
			}
		}
	}

	/**
	 * Logging failures are ignored so registration continues.
	 */
	private void warning(String className, ClassNodeX loaded, ClassNodeX newLoad) {
		try {
			StringBuffer sb = new StringBuffer();
			sb.append(AnsiPrint.red("Warning!!"));
			sb.append(" fail to load ").append(className);
			sb.append(" from [").append(newLoad.parent.name).append("]");
			sb.append(" because the weaving-class has already loaded from [").append(loaded.parent.name).append("]");
			Logger.info("WEAVING", sb.toString());
		} catch (Exception ex) {
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[").append(name);

		builder.append("]");
		return builder.toString();
	}

}
