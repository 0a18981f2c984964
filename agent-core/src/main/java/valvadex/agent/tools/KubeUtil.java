/*
 * Derives a container id from /proc/self/cgroup and its hash as container_key, caching the first
 * usable id in static fields; main runs the non-ECS trimming on a sample line.
 */
package valvadex.agent.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import valvadex.agent.Logger;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

public class KubeUtil {
	public static int container_key = 0;
	public static String container_id = null;

	public static void loadContainerId() {
		// Once an id is found, later calls return at once; after a failure both fields are reset,
		// so the next call rereads the file.
		if (container_id != null)
			return;
		File f = new File("/proc/self/cgroup");
		if (f.canRead() == false)
			return;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(f));
			String line = reader.readLine();
			while (line != null) {
				line = StringUtil.trim(line);
				if (StringUtil.isNotEmpty(line)) {
					if (line.indexOf("/ecs/") >= 0) {
						container_id = StringUtil.cutLastString(line, '/');
						// Ids of five characters or fewer are rejected and the scan moves to the
						// next line.
						if (container_id.length() > 5) {
							container_key = HashUtil.hash(container_id);
							return;
						}
					} else {
						// E.g. a line ending /kubepods/pod1/docker-abcdef123.scope becomes
						// docker-abcdef123.scope, then docker-abcdef123, then abcdef123, nine
						// characters and accepted.
						line = StringUtil.cutLastString(line, '/');
						line=StringUtil.cutOut(line, ".scope");
						container_id = StringUtil.cutLastString(line, '-');
						if (container_id.length() > 5) {
							container_key = HashUtil.hash(container_id);
							return;
						}
					}
				}
				line = reader.readLine();
			}
		} catch (Throwable e) {
			Logger.info("INIT", "ValvaDex ContainerID: " + e);
			System.out.println("ValvaDex ContainerID: " + e);
		} finally {
			FileUtil.close(reader);
		}
		// Reached only when no line gave an id or reading failed, undoing any short candidate left
		// by the loop.
		container_key = 0;
		container_id = null;
	}

	public static void main(String[] args) {
		String line = "12:devices:/kubepods/burstable/pod448af1b5-d006-4ce7-8c1d-c4ace8c5467a/cri-5406dc7896f6c60fd32c5ef898dc148a69b22d4ee45ba51f39348b8ee79fc177.scope";
		line = StringUtil.cutLastString(line, '/');
		line = StringUtil.cutOut(line, ".scope");
		// Writes the static container_id as a side effect.
		container_id = StringUtil.delimAfterString(line,"-");
		System.out.println(container_id);
	}

}
