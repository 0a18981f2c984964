/*
 * Launcher that checks for tools.jar at java.home/../lib and builds a loader with a null parent
 * over tools.jar and the jar holding AttachAgent. It loads JavaList in that loader and calls its
 * main with the command arguments. An exception thrown inside main is unwrapped from
 * InvocationTargetException and rethrown as it was.
 */
package valvadex.agent.setup;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import valvadex.util.JarUtil;

public class JavaKeeper {
	public static void main(String[] args) throws Throwable {
		System.setProperty("valvadex.disabled", "true");
		
		String java_home = System.getProperty("java.home");
		File tools = new File(java_home, "../lib/tools.jar");
		if (tools.canRead() == false) {
			printError(tools.getAbsolutePath());
			return;
		}
		// The jar path is found through AttachAgent.class, so the jar holding AttachAgent is the
		// one placed on the new loader.
		File thisJar = new File(JarUtil.getThisJarName(AttachAgent.class));
		URLClassLoader myloader = new URLClassLoader(getURLs(tools, thisJar), null);
		// Loads JavaList in the isolated loader and invokes its main, which lists the JVMs (and skips
		// this launcher).
		Class c = Class.forName(JavaList.class.getName(), true, myloader);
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
