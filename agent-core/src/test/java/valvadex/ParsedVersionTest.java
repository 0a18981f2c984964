package valvadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ParsedVersionTest {

	/** A version of only major and minor parses, with no revision. */
	@Test
	public void majorAndMinorOnly() {
		// The build tag after the space still parses when the revision is absent.
		ParsedVersion v = ParsedVersion.parse("2.4 b7");
		assertEquals(2, v.major);
		assertEquals(4, v.minor);
		assertNull(v.revision);
		assertEquals("b7", v.build);
	}
}
