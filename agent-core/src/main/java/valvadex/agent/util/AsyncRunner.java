package valvadex.agent.util;

import java.lang.instrument.ClassDefinition;

import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.boot.AgentBoot;
import valvadex.agent.stat.StatError;
import valvadex.util.RequestQueue;

/**
 * Runs agent work off the caller's thread: boot classes held back by AgentTransformer at first
 * load, leak reports and small tasks.
 */
public class AsyncRunner extends Thread {
	private static AsyncRunner instance;

	/**
	 * A single lazily started daemon thread. It never stops on its own and does not keep the JVM
	 * alive.
	 */
	public static synchronized AsyncRunner getInstance() {
		if (instance == null) {
			instance = new AsyncRunner();
			instance.setName("ValvaDex-AsyncRunner");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	/**
	 * At most 1024 pending items, shared by hooks, leak reports and tasks.
	 */
	private RequestQueue<Object> queue = new RequestQueue<Object>(1024);

	private static class Hook {
		ClassLoader loader;
		String className;
		byte[] classfileBuffer;
	}

	/**
	 * The class is still being defined when this is called, so it is redefined later from the
	 * runner thread; the redefinition goes through AgentTransformer again, now instrumented.
	 */
	public void add(ClassLoader loader, String className, byte[] classfileBuffer) {
		Hook h = new Hook();
		h.loader = loader;
		// The class name is in internal form with '/' separators; redefine converts it to dots.
		h.className = className;
		h.classfileBuffer = classfileBuffer;
		queue.put(h);
	}

	public void add(LeakErrorData leak) {
		queue.put(leak);
	}

	public void add(Runnable r) {
		queue.put(r);
	}

	public void run() {
		while (true) {
			Object o = queue.get();
			try {
				if (o instanceof Hook) {
					redefine((Hook) o);
				} else if (o instanceof LeakErrorData) {
					StatError.getInstance().addError((LeakErrorData) o);
				} else if (o instanceof Runnable) {
					((Runnable) o).run();
				}
			} catch (Throwable t) {
				// Any failure is logged and the loop goes on, so one bad item does not stop the
				// runner.
				Logger.println("AsyncRunner", 10, t);
			}
		}
	}

	private void redefine(Hook h) throws Exception {
		// Without redefinition support the hook is dropped and the class stays as first loaded.
		if (AgentBoot.can_redefine == false || JavaAgent.instrumentation == null)
			return;
		// Blocks until the defining thread has finished loading the class.
		Class cls = Class.forName(h.className.replace('/', '.'), false, h.loader);
		// forName was called with initialize false, so this thread does not run the class's static
		// initializers.
		JavaAgent.instrumentation.redefineClasses(new ClassDefinition(cls, h.classfileBuffer));
		Logger.println("AsyncRunner", "redefined " + h.className);
	}
}
