package valvadex.agent.counter.task.res;

import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.res.util.AwsEcsClientThread;
import valvadex.lang.pack.CounterPack1;

/**
 * System CPU of the ECS task, as last read from the container metadata endpoint; nothing while
 * aws_ecs_enabled is off.
 */
public class SystemECSTask implements ICounterTask {

	public void process(CounterPack1 p) {
		if (ConfSysMon.aws_ecs_enabled == false)
			return;
		float cpu = AwsEcsClientThread.getInstance().cpu;
		// A negative, NaN or infinite reading leaves p.cpu untouched, so no figure is reported for
		// that tick.
		if (cpu >= 0 && !Float.isNaN(cpu) && !Float.isInfinite(cpu)) {
			p.cpu = cpu * ConfSysMon.correction_factor_cpu;
		}
	}
}
