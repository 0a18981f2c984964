/*
 * Points ParamSecurity.reload at a temporary home through the valvadex.home property, writes an
 * empty paramkey.txt, and checks that keyHash equals the hash of the default "VALVADEX" bytes.
 */
package valvadex.agent;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import valvadex.util.HashUtil;

public class ParamSecurityTest {

	/** An empty key file means the default key. */
	@Test
	public void emptyKeyFileGivesTheDefault() throws Exception {
		String old = System.getProperty("valvadex.home");
		File home = Files.createTempDirectory("paramkey").toFile();
		System.setProperty("valvadex.home", home.getPath());
		try {
			Files.write(new File(home, "paramkey.txt").toPath(), new byte[0]);
			ParamSecurity.reload();
			assertEquals(HashUtil.hash("VALVADEX".getBytes("UTF-8")), ParamSecurity.keyHash);
		} finally {
			// The property is cleared rather than set back when it was absent, because
			// System.setProperty rejects a null value.
			if (old == null)
				System.clearProperty("valvadex.home");
			else
				System.setProperty("valvadex.home", old);
		}
	}
}
