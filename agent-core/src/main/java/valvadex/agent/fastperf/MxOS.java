package valvadex.agent.fastperf;

import java.lang.management.ManagementFactory;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Logger;
import valvadex.agent.api.plugin.PerfXUtil;
import valvadex.lang.pack.TagCountPack;

public class MxOS {

	static MBeanServer mserver = ManagementFactory.getPlatformMBeanServer();

	static ObjectName obj;

	/**
	 * Starts positive so the first call runs; after one success it is 0 and later calls return at
	 * once, and ten failures in a row bring it to 0 as well.
	 */
	static int error = 10;
	static void process(TagCountPack p) {
		if (error <= 0)
			return;
		try {
			if (obj == null)
				obj = new ObjectName("java.lang:type=OperatingSystem");

			MBeanAttributeInfo[] attrs = mserver.getMBeanInfo(obj)
					.getAttributes();
			for (MBeanAttributeInfo m : attrs) {
				String name = m.getName();
				// Every attribute of the operating system bean is read and copied into the pack.
				Object value = mserver.getAttribute(obj, name);
				PerfXUtil.setAttr(p, name, value);
			}
			error = 0;
		} catch (Throwable e) {
			// Each failure lowers the counter, so a failing read is given up after ten tries.
			error --;
			Logger.println("FastPerf",10,e);
		}
	}

}
