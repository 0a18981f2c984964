package valvadex.agent.counter.task.res;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.kube.KubeClient;
import valvadex.lang.pack.CounterPack1;

/**
 * Container CPU as reported by the cluster's master agent, in Kubernetes mode only; figures
 * older than a minute are not reported.
 */
public class SystemKubeTask implements ICounterTask {
	private static final long MAX_AGE = 60 * 1000L;

	public void process(CounterPack1 p) {
		if (Configure.getInstance().VALVADEX_MICRO_ENABLED == false)
			return;
		KubeClient kube = KubeClient.getInstance();
		// A zero last_update means no figure has arrived yet. With MAX_AGE at 60000 ms, an update
		// 61 s old is skipped.
		if (kube.last_update <= 0 || System.currentTimeMillis() - kube.last_update > MAX_AGE)
			return;
		p.cpu = kube.cpu * ConfSysMon.correction_factor_cpu;
	}
}
