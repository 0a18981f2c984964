/*
 * On each counter tick, and only when wclient_enabled is true, sends the realtime user
 * HyperLogLog's estimated count and raw register bytes, stamped with the pack time. It also writes
 * and clears any pending ConfUser log message.
 */
package valvadex.agent.counter.task;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfUser;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.RealtimeUserPack1;
import valvadex.util.cardinality.HyperLogLog;

public class RealtimeUser implements ICounterTask {
	public RealtimeUser() {
		MeterUsers.getRealtimeUsers();
	}
	public void process(CounterPack1 p) {
		if (ConfUser.wclient_enabled == false) {
			return;
		}
		HyperLogLog hll = MeterUsers.getRealtimeUsers();
		if (hll == null) {
			return;
		}
		// The configured maximum is reapplied each tick, so a configuration change takes effect
		// without a restart.
		MeterUsers.users.setMax(ConfUser.wclient_max_count);
		RealtimeUserPack1 pk = new RealtimeUserPack1();

		pk.time = p.time;
		pk.cardinality = (int) hll.cardinality();
		pk.logbits = hll.getBytes();

		DataPackSender.send(pk);
		if (ConfUser.log != null) {
			Logger.yellow(ConfUser.log);
			ConfUser.log = null;
		}
	}
}
