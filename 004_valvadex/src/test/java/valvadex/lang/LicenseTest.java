package valvadex.lang;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class LicenseTest {

	@Test
	public void textThatIsNotAKeyIsRefusedWithAReadableMessage() {
		// plain text, and Base64 of 40 zero bytes (right length, wrong check value)
		String[] notKeys = { "my access key", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA==" };
		for (int i = 0; i < notKeys.length; i++) {
			try {
				License.getKey(notKeys[i]);
				fail("accepted: " + notKeys[i]);
			} catch (IllegalArgumentException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("access key "));
			}
		}
	}
}
