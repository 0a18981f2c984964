package valvadex.agent.counter.meter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MeterUsersTest {

	/** Each client counts once however often it comes; id 0 (no cookie yet) and idle clients not at all. */
	@Test
	public void distinctUsersOfTheLastFiveMinutes() {
		MeterUsers.users.clear();
		MeterUsers.add(11);
		MeterUsers.add(11);
		MeterUsers.add(22);
		MeterUsers.add(0);
		MeterUsers.add(33);
		// Backdates client 33 one millisecond past the five-minute window, so it drops from both
		// the count and the map.
		MeterUsers.users.get(33)[0] = System.currentTimeMillis() - 5 * 60 * 1000L - 1;
		assertEquals(2, MeterUsers.getRealtimeUsers().cardinality());
		assertEquals(2, MeterUsers.users.size());
	}
}
