package valvadex.lang;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class LicenseTest {

	@Test
	public void textThatIsNotAKeyIsRefusedWithAReadableMessage() {
		// plain text (not Base64), and Base64 of 28 zero bytes (a 16-byte key, so the check value is compared)
		String[] notKeys = { "my access key", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA==" };
		String[] why = { "access key is not Base64", "access key check value" };
		for (int i = 0; i < notKeys.length; i++) {
			try {
				License.getKey(notKeys[i]);
				fail("accepted: " + notKeys[i]);
			} catch (IllegalArgumentException e) {
				// Each input must be refused with IllegalArgumentException, and the message prefix
				// tells the two reasons apart.
				assertTrue(e.getMessage(), e.getMessage().startsWith(why[i]));
			}
		}
	}
}
