/*
 * Command-line scanner that reads class files with ASM, either from every .jar directly under
 * -path or from one -jar file. Each .class entry is read into bytes and routed by the -m mode.
 * "super" and "interface" print classes whose superclass or interfaces contain the search text.
 * "caller" and "caller:class" hand the class to ClassCV. "print:init" and "print" re-read matching
 * classes with ClassInitCV or ClassPrintCV. Jars nested inside a jar are copied to temp files and
 * scanned recursively with a deeper indent. ClassCV is driven through static fields set before
 * each parse, so scans share that state and run one class at a time.
 */
package valvadex.agent.setup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.util.AnsiPrint;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.ShellArg;

/*
 * 
 *  java -cp ~/app/tomcat/bin/bootstrap.jar valvadex.agent.setup.ClassFinder  -jar catalina.jar  -m caller view
 * 
 *  
 * java -cp jpalo.jar valvadex.agent.setup.ClassFinder -path ~/svr -m interface javax/servlet/Filter 

 
 */
public class ClassFinder {

	/**
	 * Set once in main from command flags and read by process and the visitors.
	 */
	public static boolean debug = false;
	public static boolean show_dir = false;
	public static boolean show_file = false;

	public static void main(String[] args) throws Exception {
		ShellArg sh = new ShellArg(args);
		String path = sh.get("-path");
		String jarfile = null;
		// -path wins when both are given; -jar is checked only when -path is absent. usage() exits
		// the JVM, so no later line runs after it.
		if (path == null) {
			jarfile = sh.get("-jar");
			if (jarfile == null)
				usage();
			if (new File(jarfile).exists() == false)
				usage();
		}
		show_dir = sh.hasKey("-show:dir");
		show_file = sh.hasKey("-show:file");
		debug = sh.hasKey("-debug");
		String mode = sh.get("-m");
		String classMethod = sh.get2("-m");
		if (mode == null || classMethod == null)
			usage();

		// listFiles returns null when the path is not a readable directory; usage is printed then.
		if (path != null) {
			// listFiles returns null when the path is not a readable directory; usage is printed then.
			File[] sub = new File(path).listFiles();
			if (sub == null)
				usage();
			// Only the directory's own children are scanned; subdirectories are not entered.
			for (File f : sub) {
				if (f.isFile() && f.getName().endsWith(".jar")) {
					process(f, mode, classMethod, "    ");
				}
			}
		} else {
			process(new File(jarfile), mode, classMethod, "    ");
		}
	}

	private static void process(File jarfile, String mode, String classMethod, String space) throws IOException {
		JarFile inFile = new JarFile(jarfile);
		Enumeration<JarEntry> en = inFile.entries();
		while (en.hasMoreElements()) {
			JarEntry ent = en.nextElement();
			if (ent.getName().endsWith(".class") == false) {
				// Nested jar: copied to a temp file named after the entry path with dots, searched
				// recursively with one more tab of indent, then deleted.
				if (ent.getName().endsWith(".jar")) {
					InputStream in = inFile.getInputStream(ent);
					byte[] classBytes = FileUtil.readAll(in);
					in.close();
					File f = File.createTempFile(ent.getName().replace('/', '.'), "jar");
					FileUtil.save(f, classBytes);
					System.out.println(space + AnsiPrint.green("searching " + ent.getName()));
					process(f, mode, classMethod, space + "\t");
					f.delete();
					continue;

				}
				if (show_dir && ent.getName().endsWith("/"))
					System.out.println(ent.getName());
				if (show_file && ent.getName().endsWith("/") == false)
					System.out.println(ent.getName());
				continue;
			}
			if (debug)
				System.out.println(space + c(ent.getName()));
			InputStream in = inFile.getInputStream(ent);
			byte[] classBytes = FileUtil.readAll(in);
			in.close();
			// An entry with no bytes is reported on stderr and skipped rather than parsed.
			if (classBytes == null || classBytes.length == 0) {
				System.err.println(ent.getName() + " has no body");
				continue;
			}

			// The mode is checked here, per class, so an unknown mode exits only when the first
			// .class entry is reached; a jar without classes never checks it.
			if ("caller".equals(mode) || "caller:class".equals(mode)) {
				f_caller(mode, classBytes, classMethod, space);
			} else if ("interface".equals(mode)) {
				try {
					f_interface(classBytes, classMethod, space);
				} catch (Exception e) {
					System.out.println(e);
				}
			} else if ("super".equals(mode)) {
				try {
					f_super(classBytes, classMethod, space);
				} catch (Exception e) {
					System.out.println(e);
				}

			} else if ("print:init".equals(mode)) {
				try {
					f_init(classBytes, classMethod, space);
				} catch (Exception e) {
					System.out.println(e);
				}
			} else if ("print".equals(mode)) {
				try {
					f_print(classBytes, classMethod, space);
				} catch (Exception e) {
					System.out.println(e);
				}
			} else {
				usage();
			}
		}
		inFile.close();
	}

	private static void usage() {
		System.out.println(
				"java -cp " + JarUtil.getJarFileName(ClassFinder.class) + " " + ClassFinder.class.getName()
						+ "  -jar [jarfile] -m [mode] [class/method]");
		System.out.println("             mode : caller, caller:class, interface, super, print:init, print");
		System.exit(1);
	}

	/**
	 * Turns an internal name such as "a/b/C" into "a.b.C" so it can be matched against dotted
	 * search text.
	 */
	public static String c(String name) {
		return name.replace('/', '.');
	}

	private static void f_super(byte[] classBytes, final String class1, final String space) {
		ClassReader cr = new ClassReader(classBytes);
		cr.accept(new ClassVisitor(IASM.API) {
			@Override
			public void visit(int version, int access, String name, String signature, String superName,
					String[] interfaces) {
				super.visit(version, access, name, signature, superName, interfaces);
				if (debug)
					System.out.println(space + "\tdebug " + name + " extends " + superName);
				name = ClassFinder.c(name);
				superName = ClassFinder.c(superName);

				// Substring match, so the text "Servlet" also matches a superclass named
				// "javax.servlet.http.HttpServlet".
				if (superName.indexOf(class1) < 0)
					return;
				String pre = AsmUtil.getClassAccessString(access);
				System.out.println(space + pre + AnsiPrint.yellow(name) + " extends " + superName);
			}
		}, 0);
	}

	private static void f_interface(byte[] classBytes, final String interface1, final String space) {
		ClassReader cr = new ClassReader(classBytes);
		cr.accept(new ClassVisitor(IASM.API) {
			@Override
			public void visit(int version, int access, String name, String signature, String superName,
					String[] interfaces) {
				super.visit(version, access, name, signature, superName, interfaces);
				name = ClassFinder.c(name);
				// Converts the visitor's interfaces array in place, so the printed list and the
				// match below both use dotted names.
				for (int i = 0; i < interfaces.length; i++) {
					interfaces[i] = ClassFinder.c(interfaces[i]);
				}

				if (debug)
					System.out
							.println(space + "\tdebug " + name + " implements " + AsmUtil.infToString(interfaces));
				for (int i = 0; i < interfaces.length; i++) {
					if (interfaces[i].indexOf(interface1) >= 0) {
						String pre = AsmUtil.getClassAccessString(access);
						// For an interface, its parent interfaces arrive in the same array, so
						// "extends" is printed instead of "implements".
						String impl = AsmUtil.isInterface(access) ? " extends " : " implements ";
						System.out.println(
								space + pre + AnsiPrint.green(name) + impl + AsmUtil.infToString(interfaces));
						// Stops at the first matching interface, so each class prints at most once
						// with its full interface list.
						return;
					}
				}
			}
		}, 0);
	}

	private static void f_caller(String mode, byte[] classBytes, String classMethod, String space) {
		ClassCV.classOnly = "caller:class".equals(mode);
		// The class version is read in a separate header pass and stored in ClassCV's shared
		// descriptor before ClassCV parses the class.
		ClassCV.classDesc.version = findClassVersion(classBytes);
		// Each push is paired with a pop after the parse; exceptions from accept are caught so the
		// pops always run and the stacks stay balanced.
		ClassCV.caller.push(classMethod);
		ClassCV.spacing.push(space);
		ClassReader cr = new ClassReader(classBytes);
		try {
			cr.accept(new ClassCV(), ClassReader.EXPAND_FRAMES);
		} catch (Exception e) {
			System.out.println(e);
		}
		ClassCV.caller.pop();
		ClassCV.spacing.pop();
	}

	private static void f_method(String mode, byte[] classBytes, String classMethod, String space) {
		ClassCV2.classOnly = "caller:class".equals(mode);
		ClassCV2.classDesc.version = findClassVersion(classBytes);
		ClassReader cr = new ClassReader(classBytes);
		cr.accept(new ClassCV2(), ClassReader.EXPAND_FRAMES);
	}

	private static void f_init(final byte[] classBytes, final String class1, final String space) {
		ClassReader cr = new ClassReader(classBytes);
		cr.accept(new ClassVisitor(IASM.API) {
			@Override
			public void visit(int version, int access, String name, String signature, String superName,
					String[] interfaces) {
				name = ClassFinder.c(name);
				// The first pass only reads the class name; the whole class is parsed again with
				// ClassInitCV only when the name contains the search text.
				if (name.indexOf(class1) < 0)
					return;

				ClassCV.classDesc.version = version;

				ClassReader cr = new ClassReader(classBytes);
				cr.accept(new ClassInitCV(), ClassReader.EXPAND_FRAMES);
			}
		}, 0);
	}

	private static void f_print(final byte[] classBytes, final String class1, final String space) {
		ClassReader cr = new ClassReader(classBytes);
		cr.accept(new ClassVisitor(IASM.API) {
			@Override
			public void visit(int version, int access, String name, String signature, String superName,
					String[] interfaces) {
				name = ClassFinder.c(name);
				// Same two-pass pattern as f_init, but the matching class goes to ClassPrintCV.
				if (name.indexOf(class1) < 0)
					return;

				ClassCV.classDesc.version = version;

				ClassReader cr = new ClassReader(classBytes);
				cr.accept(new ClassPrintCV(), ClassReader.EXPAND_FRAMES);
			}
		}, 0);
	}

	private static int findClassVersion(byte[] classBytes) {
		// The holder object lets the anonymous visitor store the version, which a local int could
		// not be assigned from inside it.
		final ClassDesc classDesc = new ClassDesc();
		ClassReader cr = new ClassReader(classBytes);
		cr.accept(new ClassVisitor(IASM.API) {
			@Override
			public void visit(int version, int access, String name, String signature, String superName,
					String[] interfaces) {
				super.visit(version, access, name, signature, superName, interfaces);

				classDesc.version = version;
			}
		}, 0);
		return classDesc.version;
	}
}
