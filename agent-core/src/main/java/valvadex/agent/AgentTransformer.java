/*
 * Singleton class-file transformer that rewrites classes as they are loaded or redefined by
 * passing them through a chain of IASM rewriters. reload builds the chain from ConfHook flags, and
 * a ConfObserver callback rebuilds it when the hook signature changes. transform first filters out
 * deferred, boot, ignored and interface classes. It then applies weaving and runs the bytes
 * through each IASM in turn, re-reading the class after any IASM that wraps the writer. hookingCtx
 * and hookingClass expose the loader and class being processed to code that runs during the
 * rewrite.
 */
package valvadex.agent;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.asm.CapArgsASM;
import valvadex.agent.asm.CapReturnASM;
import valvadex.agent.asm.CapThisASM;
import valvadex.agent.asm.CollectionHolderASM;
import valvadex.agent.asm.ConnectionPoolASM;
import valvadex.agent.asm.CustomLeakCloseASM;
import valvadex.agent.asm.CustomLeakOpenASM;
import valvadex.agent.asm.DebugMethodASM;
import valvadex.agent.asm.FileOpenASM;
import valvadex.agent.asm.HttpPlay2ASM;
import valvadex.agent.asm.HttpServiceASM;
import valvadex.agent.asm.HttpcASM;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.JDBCCallableStatementASM;
import valvadex.agent.asm.JDBCConnectionOpenASM;
import valvadex.agent.asm.JDBCDriverManagerOpenASM;
import valvadex.agent.asm.JDBCPreparedStatementASM;
import valvadex.agent.asm.JDBCResultSetASM;
import valvadex.agent.asm.JDBCStatementASM;
import valvadex.agent.asm.JspServletASM;
import valvadex.agent.asm.MethodASM;
import valvadex.agent.asm.MethodErrorASM;
import valvadex.agent.asm.MethodLogASM;
import valvadex.agent.asm.MethodStatASM;
import valvadex.agent.asm.Play2ExceptionHandlerASM;
import valvadex.agent.asm.Play2RejectASM;
import valvadex.agent.asm.PlayWSRequestThrowableHandlerASM;
import valvadex.agent.asm.ServiceASM;
import valvadex.agent.asm.SocketASM;
import valvadex.agent.asm.SpringExceptionHandlerASM;
import valvadex.agent.asm.ThreadStartASM;
import valvadex.agent.asm.TraceHelperASM;
import valvadex.agent.asm.TraceHelperEndASM;
import valvadex.agent.asm.TraceHelperStartASM;
import valvadex.agent.asm.ValvaDexClassWriter;
import valvadex.agent.asm.logsink.LogBackASM;
import valvadex.agent.asm.logsink.LogCustomASM;
import valvadex.agent.asm.logsink.LogSinkLog4jASM;
import valvadex.agent.asm.logsink.TomcatLogASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.weaving.WeaveMain;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.proxy.SqlTraceFactory;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.agent.util.AsyncRunner;
import valvadex.lang.STOP;
import valvadex.lang.conf.ConfObserver;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.util.FileUtil;
import valvadex.util.IntSet;
import valvadex.util.SystemUtil;

public class AgentTransformer implements ClassFileTransformer {

	/**
	 * Holds the loader only for the duration of a transform call and is cleared in finally. Being
	 * a ThreadLocal keeps concurrent class loads on different threads apart.
	 */
	public static ThreadLocal<ClassLoader> hookingCtx = new ThreadLocal<ClassLoader>();

	private static AgentTransformer instance;

	/**
	 * Synchronized lazy creation, so only one instance and one ConfObserver registration exist.
	 */
	public static synchronized AgentTransformer getInstance() {
		if (instance == null) {
			instance = new AgentTransformer();
		}
		return instance;
	}

	/**
	 * reload replaces this list rather than changing it. transform reads the reference once into a
	 * local, so a concurrent reload does not alter the list mid-loop.
	 */
	public List<IASM> asms = new ArrayList<IASM>();
	/**
	 * Last hook signature seen; the observer compares against it to decide whether a reload is
	 * needed.
	 */
	private int hook_signature = 0;

	private AgentTransformer() {
		Configure.getInstance();
		reload();
		this.hook_signature = ConfHook.getHookSignature();

		ConfObserver.add("AgentTransformer", new Runnable() {
			public void run() {
				// Rebuilds the chain only when hook settings changed, but stores the current
				// signature either way.
				if (ConfHook.getHookSignature() != hook_signature) {
					reload();
				}
				hook_signature = ConfHook.getHookSignature();
			}
		});

		// Classes listed here are not rewritten on first definition; transform hands their bytes
		// to AsyncRunner and returns null. Only each name's hashCode is stored, and lookups
		// compare hashCode values.
		if (ConfHook._enable_asm_async) {
			asynchook.put("sun/net/www/protocol/http/HttpURLConnection".hashCode());
			asynchook.put("sun/net/www/http/HttpClient".hashCode());
			asynchook.put("java/net/Socket".hashCode());
			asynchook.put("java/io/FileInputStream".hashCode());
			asynchook.put("java/io/FileOutputStream".hashCode());
			asynchook.put("java/lang/Thread".hashCode());
			asynchook.put("java/sql/DriverManager".hashCode());
		}
		// Lets FutureTask be rewritten even when the bootstrap loader defines it.
		if (ConfHook.trace_thread_start_enabled) {
			boothook.put(ThreadStartASM.FUTURE_TASK.hashCode());
		}
	}

	/**
	 * Builds a new list and assigns it only at the end, so transform never sees a partly built
	 * chain. Entries run in list order, each on the output of those before it.
	 */
	public void reload() {
		List<IASM> temp = new ArrayList<IASM>();
		if (ConfHook._enable_asm_http) {
			temp.add(new HttpServiceASM());
			// Play2 hooks are added only when both the HTTP flag and PLAY2_ENABLED are set.
			if (Configure.PLAY2_ENABLED) {
				temp.add(new HttpPlay2ASM());
				temp.add(new Play2ExceptionHandlerASM());
				temp.add(new PlayWSRequestThrowableHandlerASM());
				temp.add(new Play2RejectASM());
			}
		}
		if (ConfHook._enable_asm_nonhttp) {
			temp.add(new ServiceASM());
		}

		if (ConfHook._enable_asm_jdbc) {
			temp.add(new JDBCCallableStatementASM());
			temp.add(new JDBCPreparedStatementASM());
			temp.add(new JDBCStatementASM());
			temp.add(new JDBCResultSetASM());
			temp.add(new JDBCConnectionOpenASM());
			temp.add(new ConnectionPoolASM());
			// The DriverManager hook needs both the JDBC flag and hook_drivermanager_enabled.
			if (ConfHook.hook_drivermanager_enabled) {
				temp.add(new JDBCDriverManagerOpenASM());
			}
		}
		if (ConfHook._enable_asm_httpc) {
			temp.add(new HttpcASM());
			temp.add(new SocketASM());
		}
		if (ConfHook._enable_asm_method) {
			temp.add(new MethodLogASM());
			temp.add(new MethodASM());
			temp.add(new MethodStatASM());

			temp.add(new JspServletASM());
			temp.add(new CapArgsASM());
			temp.add(new CapReturnASM());
			temp.add(new CapThisASM());
			temp.add(new MethodErrorASM());
			temp.add(new DebugMethodASM());
		}

		if (ConfHook._enable_asm_etc) {
			temp.add(new TraceHelperASM());
			temp.add(new TraceHelperStartASM());
			temp.add(new TraceHelperEndASM());
			temp.add(new FileOpenASM());

			temp.add(new SpringExceptionHandlerASM());
			temp.add(new CustomLeakOpenASM());
			temp.add(new CustomLeakCloseASM());
			temp.add(new CollectionHolderASM());
		}

		if (ConfHook.hooklog_enabled) {
			temp.add(new LogBackASM());
			temp.add(new TomcatLogASM());
			temp.add(new LogCustomASM());
			temp.add(new LogSinkLog4jASM());
		}

		if (ConfHook.trace_thread_start_enabled) {
			temp.add(new ThreadStartASM());
		}

		this.asms = temp;
	}

	/**
	 * Hash codes of class names whose first definition is handed to AsyncRunner instead of being
	 * rewritten inline.
	 */
	private IntSet asynchook = new IntSet();
	/**
	 * Boot classes rewritten when first defined, since their hooks add fields.
	 */
	private IntSet boothook = new IntSet();

	/**
	 * Name of the class most recently sent through the IASM chain. It is shared across threads and
	 * is not reset after the call.
	 */
	public static String hookingClass;

	public byte[] transform(ClassLoader loader, String className, Class classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		try {
			hookingCtx.set(loader);

			// With no name there is nothing to match against, and returning null leaves the class
			// bytes unchanged.
			if (className == null)
				return null;
			// This filter applies only to first definitions. A null loader means the bootstrap
			// loader, and such classes continue only when listed in boothook. Redefinitions go
			// straight to ignoreInstrument.
			if (classBeingRedefined == null) {
				if (asynchook.contains(className.hashCode())) {
					AsyncRunner.getInstance().add(loader, className, classfileBuffer);
					return null;
				} else if (loader == null && !boothook.contains(className.hashCode()))
					return null;
			}
			if (ignoreInstrument(className, loader == null))
				return null;

			// On Java 9 and later, the SQL tracer is replaced by one created from the loader of
			// the first java/sql/Driver or java/sql/Connection class seen. This repeats only while
			// isql still equals the java8 instance.
			if (SystemUtil.IS_JAVA_OVER9()) {
				if (TraceSQL.isql == SqlTraceFactory.java8 && ("java/sql/Driver".equals(className) || "java/sql/Connection".equals(className)) ) {
					TraceSQL.isql = SqlTraceFactory.create(loader);
				}
			}

			// A pass with a visitor that only records header fields, so each IASM can decide from
			// name, super class and interfaces.
			final ClassDesc classDesc = new ClassDesc();
			ClassReader cr = new ClassReader(classfileBuffer);
			cr.accept(new ClassVisitor(IASM.API) {

				@Override
				public void visit(int version, int access, String name, String signature, String superName,
						String[] interfaces) {
					super.visit(version, access, name, signature, superName, interfaces);
					classDesc.version = version;
					classDesc.access = access;
					classDesc.name = name;
					classDesc.superName = superName;
					classDesc.interfaces = interfaces;
				}

			}, 0);
			classDesc.classBeingRedefined = classBeingRedefined;

			// Interfaces are returned unchanged, based on the access flags of the bytes as given.
			if (AsmUtil.isInterface(cr.getAccess())) {
				return null;
			}

			// Kept so the dump step can tell whether any step produced new bytes.
			byte[] originClassfileBuffer = classfileBuffer;

			// weaving
			if (WeaveMain.hasWeave()) {
				// Weaving runs before the IASM chain, so the hooks see the woven bytes.
				classfileBuffer = WeaveMain.weaving(loader, classfileBuffer, classDesc);
			}

			hookingClass = className;
			ClassWriter cw = getClassWriter(classDesc);

			ClassVisitor cv = cw;

			List<IASM> workAsms = this.asms;
			final int max = workAsms.size();
			// Each IASM returns either the writer itself, meaning it has no interest, or a visitor
			// wrapping it. When wrapped, the current bytes are re-read through it with
			// EXPAND_FRAMES, the output becomes classfileBuffer, and a fresh writer is created for
			// the next IASM. For example, with three IASMs where only the second matches, the
			// class is rewritten once.
			for (int i = 0; i < max; i++) {
				cv = workAsms.get(i).transform(cv, className, classDesc);
				if (cv != cw) {
					cr = new ClassReader(classfileBuffer);
					cr.accept(cv, ClassReader.EXPAND_FRAMES);
					classfileBuffer = cw.toByteArray();
					cv = cw = getClassWriter(classDesc);
				}
			}
			// Dumps only when some step replaced the bytes. Save failures are ignored, so they do
			// not affect the returned bytes. The file name uses dots, so a/b/C becomes a.b.C.class
			// under the dump base.
			if (ConfHook.hook_dump_enabled) {
				if (classfileBuffer != null && originClassfileBuffer != classfileBuffer) {
					try {
						File dumpFile = new File(ConfHook.getDumpBase(), className.replace('/', '.') + ".class");
						FileUtil.save(dumpFile, classfileBuffer);
					} catch (Throwable e) {
					}
				}
			}

			return classfileBuffer;

		} catch (STOP e) {

		} catch (UnsupportedOperationException t) {
			// UnsupportedOperationException is logged without a stack trace and other throwables
			// with one. Both return null, so the class loads unmodified.
			Logger.println("ClassFileTransformer", 10, "Transformer " + className + " " + t);
			return null;

		} catch (Throwable t) {
			Logger.println("ClassFileTransformer", 10, "Transformer " + className + " " + t, t);
			return null;

		} finally {
			// Runs on every exit path, so the loader reference does not remain on this thread
			// after the call.
			hookingCtx.set(null);

		}
		// Reached only after a STOP, which leaves the class unchanged.
		return null;
	}

	/**
	 * Returns true for the agent's own classes except those under valvadex/v1/, for sun/reflect,
	 * com/sun/proxy, org/hyperic and jdk packages, and for names in hook_ignore_classes. It also
	 * returns true for boot classes listed in neither hash set.
	 */
	public boolean ignoreInstrument(String className, boolean isBoot) {
		if (className.startsWith("valvadex/")) {
			if (className.startsWith("valvadex/v1/")) {
				return false;
			}
			return true;
		}
		if (className.startsWith("sun/reflect/")) {
			return true;
		}
		if (className.startsWith("com/sun/proxy/")) {
			return true;
		}
		if (className.startsWith("org/hyperic/")) {
			return true;
		}
		if (className.startsWith("jdk/")) {
			return true;
		}

		if (ConfHook.hook_ignore_classes.hasKey(className)) {
			return true;
		}

		if (isBoot && !asynchook.contains(className.hashCode()) && !boothook.contains(className.hashCode()))
			return true;
		return false;
	}

	/**
	 * Chooses writer flags from the class file version. Versions up to 50 recompute only max stack
	 * and locals, while every other value also recomputes stack map frames.
	 */
	public static ClassWriter getClassWriter(final ClassDesc classDesc) {
		ClassWriter cw;
		switch (classDesc.version) {
		case 45: // JDK1.1
		case 46: // JDK1.2
		case 47: // JDK1.3
		case 48: // JDK1.4
		case 49: // JDK1.5
		case 50: // JDK1.6

		case 196653:// 45.3 (minor 버전 3)
			// 196653 is the packed form (minor << 16) | major, that is 3 * 65536 + 45.
			cw = new ValvaDexClassWriter(ClassWriter.COMPUTE_MAXS);
			break;
		default: // JDK1.7 이상: frame 재계산
			cw = new ValvaDexClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
		}

		return cw;
	}

}
