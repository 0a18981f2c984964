package valvadex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfLog;
import valvadex.util.FileUtil;

public class ConfigureListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Configure conf = new Configure(false);
	private long time;

	private void load(String text) {
		conf.home = tmp.getRoot().getPath();
		conf.propFile = new File(conf.home, "valvadex.conf");
		FileUtil.save(conf.propFile, text.getBytes());
		// Each load sets a later modification time, so reload sees a changed file and returns
		// true.
		conf.propFile.setLastModified(time += 1000);
		assertTrue(conf.reload());
	}

	/** List tokens are trimmed, an emptied list turns its feature off, a mode takes "2" or "info". */
	@Test
	public void listsAndModes() {
		load("ignore_exceptions=a.AEx, b.BEx\nprofile_position_sql=select\nhttpc_status_mode=INFO\n");
		// The set holds hash codes of the trimmed tokens, so " b.BEx" must have lost its space.
		assertTrue(conf.ignore_exceptions.contains("b.BEx".hashCode()));
		// Upper-case "INFO" still maps to mode 2.
		assertEquals(2, conf.httpc_status_error_mode);
		load("profile_position_sql=\nhttpc_status_mode=2\n");
		// An empty value clears the hash to 0.
		assertEquals(0, conf._profile_position_sql_hash);
		// The number 2 selects the same mode as "info".
		assertEquals(2, conf.httpc_status_error_mode);
	}

	/** The heap dump root and the callable statement classes are read, and signed, under their own keys. */
	@Test
	public void ownKeys() {
		// This gives a baseline signature with no hook keys set.
		load("");
		int signature = ConfHook.getHookSignature();
		load("hook_jdbc_cstmt_classes=example.Cstmt\nheapdump_root=/data/dump\n");
		// Adding cstmt classes must change the hook signature.
		assertTrue(signature != ConfHook.getHookSignature());
		assertEquals("/data/dump", ConfLog.heapdump_root);
	}
}
