package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class ThreadStartASM extends IASM implements Opcodes {

	@Override
	public void reserved(ReservedSet classSet) {
	}

	public boolean isTarget(String className) {
		// Matches only the internal, slash-separated class name.
		return "java/lang/Thread".equals(className);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {

		// Read on every transform call; when off, Thread is passed on untouched.
		if (!ConfHook.trace_thread_start_enabled) {
			return cv;
		}
		if (isTarget(className)) {
			return new ThreadStartCV(cv, className, false);
		}
		return cv;
	}
}
