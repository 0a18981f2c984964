package valvadex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import valvadex.util.HashUtil;

public class ParamSecurityTest {

	/** A missing key file is made with a random key; an edited file is read again; an empty one means the default. */
	@Test
	public void keyFileIsMadeAndReread() throws Exception {
		String old = System.getProperty("valvadex.home");
		File home = Files.createTempDirectory("paramkey").toFile();
		System.setProperty("valvadex.home", home.getPath());
		try {
			File f = new File(home, "paramkey.txt");
			ParamSecurity.reload();
			String made = new String(Files.readAllBytes(f.toPath()), "UTF-8");
			assertTrue(made, made.matches("[A-Z0-9]{6}"));
			assertEquals(HashUtil.hash(made.getBytes("UTF-8")), ParamSecurity.keyHash);

			Files.write(f.toPath(), "my-key\n".getBytes("UTF-8"));
			f.setLastModified(f.lastModified() + 2000);
			ParamSecurity.reload();
			assertEquals(HashUtil.hash("my-key".getBytes("UTF-8")), ParamSecurity.keyHash);
			assertTrue(ParamSecurity.isSafe("my-key"));

			Files.write(f.toPath(), new byte[0]);
			f.setLastModified(f.lastModified() + 4000);
			ParamSecurity.reload();
			assertEquals(HashUtil.hash("VALVADEX".getBytes("UTF-8")), ParamSecurity.keyHash);
		} finally {
			if (old == null)
				System.clearProperty("valvadex.home");
			else
				System.setProperty("valvadex.home", old);
		}
	}
}
