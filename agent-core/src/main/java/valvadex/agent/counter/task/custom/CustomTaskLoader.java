/*
 * Loads an optional custom counter task from the jar named by custom_task_jarfile and installs it
 * as the counter executor's customTask, clearing that slot when the path is empty, the file is
 * missing, no Main-Class is declared or loading throws.
 */
package valvadex.agent.counter.task.custom;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.CounterExecutingManager;
import valvadex.agent.counter.ICounterTask;
import valvadex.util.CompareUtil;
import valvadex.util.FileUtil;
import valvadex.util.StringUtil;

public class CustomTaskLoader {
    protected static String this_jarfile;
    protected static boolean check_loaded;

    public static void load(ClassLoader parent) {
        Configure conf = Configure.getInstance();
        CounterExecutingManager counterExecutor = CounterExecutingManager
                .getInstance();
        // Returns early while the configured path matches the last attempt; since the flag is set
        // before trying, a failed jar is not retried until the path changes.
        if (check_loaded && CompareUtil.equals(this_jarfile, conf.custom_task_jarfile))
            return;
        check_loaded = true;
        this_jarfile = conf.custom_task_jarfile;
        if (StringUtil.isEmpty(this_jarfile)) {
            counterExecutor.customTask = null;
            return;
        }

        try {
            File file = new File(this_jarfile);
            if (!file.exists()) {
                counterExecutor.customTask = null;
                Logger.println("CustomTask load fail: " + file + " is not exist");
                return;
            }

            String main = getMain(file);
            if (StringUtil.isEmpty(main)) {
                counterExecutor.customTask = null;
                Logger.println("CustomTask load fail: no mainClass is defined");
                return;
            }
            URL[] urls = new URL[] { file.toURI().toURL() };
            // Each load uses a new class loader over the single jar with parent as delegate; the
            // main class must implement ICounterTask and have a no-argument constructor, or the
            // cast or newInstance throws into the catch.
            URLClassLoader loader = new URLClassLoader(urls, parent);
            counterExecutor.customTask = (ICounterTask) Class.forName(main, true, loader).newInstance();
            Logger.println("CustomTask load success: " + this_jarfile + " " + main);
        } catch (Throwable t) {
            counterExecutor.customTask = null;
            Logger.println("CustomTask load fail: " + t);
        }

    }

    /**
     * Returns the manifest's Main-Class, or null on any error, including a jar without a manifest,
     * where getManifest returns null; the jar is closed in every case.
     */
    private static String getMain(File jar) {
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(jar);
            Attributes attr = jarFile.getManifest().getMainAttributes();
            return attr.getValue("Main-Class");
        } catch (Throwable e) {
            return null;
        } finally {
            FileUtil.close(jarFile);
        }
    }
}
