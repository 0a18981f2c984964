/*
 * Reads the open and maximum file descriptor counts from the OperatingSystem platform MBean into
 * each pack. err counts failures, and at 5 or more the task stops for good. It is set straight to
 * 5 on IBM Java 1.5 to 1.7, when the MBean server cannot be obtained, or on any failure under
 * Windows. Elsewhere each failure adds one and a success resets it to 0.
 */
package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.CastUtil;
import valvadex.util.SystemUtil;

public class ResProcFD implements ICounterTask {
	public MBeanServer mserver;
	ObjectName obj;

	int err = 0;
	Configure conf = Configure.getInstance();

	public ResProcFD() {
		if (SystemUtil.IS_JAVA_IBM == true && (SystemUtil.IS_JAVA_1_5 || SystemUtil.IS_JAVA_1_6 || SystemUtil.IS_JAVA_1_7)) {
			this.err = 5;
		}
		if (this.err == 0) {
			try {
				mserver = ManagementFactory.getPlatformMBeanServer();
			} catch (Throwable t) {
				this.err = 5;
				Logger.println(this.getClass().getName(), t);
			}
		}
	}


	public void process(CounterPack1 p) {
		if (err >= 5 || conf.counter_procfd_enabled == false) {
			return;
		}
		try {
			if (obj == null) {
				obj = new ObjectName("java.lang:type=OperatingSystem");
			}
			if (obj == null) {
				this.err++;
				Logger.println("JavaOsJmxErr", "not found java.lang:type=OperatingSystem");
				return;
			}
			p.proc_fd = CastUtil.cint(mserver.getAttribute(obj, "OpenFileDescriptorCount"));
			p.proc_fd_max = CastUtil.cint(mserver.getAttribute(obj, "MaxFileDescriptorCount"));

			// A success clears earlier failures, so only five failures in a row disable the task.
			err = 0;
		} catch (Exception e) {
			if (SystemUtil.IS_WINDOWS) {
				this.err = 5;
			} else {
				Logger.println("JavaOsJmxErr", e.getMessage() + " fail=" + this.err);
				this.err++;
			}
		}
	}
}
