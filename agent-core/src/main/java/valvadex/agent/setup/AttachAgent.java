/*
 * Command-line launcher that checks for tools.jar at java.home/../lib, where a JDK 8 runtime
 * inside a JDK finds it. It then loads InternalMain in a new loader holding only tools.jar and
 * this jar, and calls its main with the same arguments. An exception thrown inside main is
 * unwrapped from InvocationTargetException and rethrown as it was.
 */
package valvadex.agent.setup;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import valvadex.util.JarUtil;

public class AttachAgent {
	public static void main(String[] args) throws Throwable {
		System.setProperty("valvadex.disabled", "true");
		
		String java_home = System.getProperty("java.home");
		File tools = new File(java_home, "../lib/tools.jar");
		if (tools.canRead() == false) {
			printError(tools.getAbsolutePath());
			return;
		}
		File thisJar = new File(JarUtil.getThisJarName(AttachAgent.class));
		// A null parent leaves only the bootstrap loader above, so the attach API and this jar's
		// classes are resolved together in this loader.
		URLClassLoader myloader = new URLClassLoader(getURLs(tools, thisJar), null);
		Class c = Class.forName(InternalMain.class.getName(), true, myloader);
		Class[] argc = new Class[] { String[].class };
		Object[] argo = new Object[] { args };
		Method method = c.getDeclaredMethod("main", argc);
		try {
			method.invoke(null, argo);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}

	private static void printError(String tools) {
		System.err.println("Can't read  " + tools);
		System.err.println("Please use a JDK's java executable not a JRE ");
	}

	protected static URL[] getURLs(File tools, File setup) throws IOException {
		URL urls[] = new URL[2];
		urls[0] = tools.toURI().toURL();
		urls[1] = setup.toURI().toURL();
		return urls;
	}
}
