/*
 * Attaches to a running JVM by a fixed process id and opens a JMX connection to it. It then prints
 * every readable attribute of each MBean whose object name has the key type=DataSource.
 * getJMXConnection reads the target's local connector address from its agent properties. If that
 * address is absent, it loads the management agent jar from the target's own java.home and reads
 * the address again. main closes the connector and then detaches from the VM.
 */
package valvadex.agent.setup;

import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class JmxTest {

	public static void main(String[] args) throws Exception {
		VirtualMachine vm = VirtualMachine.attach("20839");
		JMXConnector jmxConnector = getJMXConnection(vm);
		MBeanServerConnection server = jmxConnector.getMBeanServerConnection();

		// The pattern matches any domain and any further keys, as long as the key type equals
		// DataSource.
		Set<ObjectName> objSet = server.queryNames(null, new ObjectName("*:type=DataSource,*"));
		List<ObjectName> list = new ArrayList<ObjectName>(objSet);

		for (int i = 0; i < list.size(); i++) {
			ObjectName oi = list.get(i);
			System.out.println("context =" + oi.getKeyProperty("context"));
			System.out.println("name =" + oi.getKeyProperty("name"));
			MBeanInfo m = server.getMBeanInfo(oi);
			MBeanAttributeInfo[] attributes = m.getAttributes();
			for (int j = 0; j < attributes.length; j++) {
				if (attributes[j].isReadable()) {
					// A failing attribute read is swallowed, so one bad attribute does not stop
					// the rest of the listing.
					try {
						System.out.println("\t"+attributes[j].getName() + " => "
								+ server.getAttribute(oi, attributes[j].getName()));
					} catch (Exception e) {
					}
				}
			}
			System.out.println(oi);
		}
		jmxConnector.close();
		vm.detach();
	}

	/**
	 * On any failure it prints the stack trace and returns null instead of throwing.
	 */
	public static JMXConnector getJMXConnection(VirtualMachine vm) {
		if (vm == null) {
			// jvm 접속안됨.
			throw new RuntimeException("Not connected to jvm");
		}
		String CONNECTOR_ADDRESS = "com.sun.management.jmxremote.localConnectorAddress";
		JMXServiceURL url;
		try {
			Properties props = vm.getAgentProperties();
			String connectorAddress = props.getProperty(CONNECTOR_ADDRESS);
			// The address is only published once the management agent runs inside the target VM.
			if (connectorAddress == null) {
				props = vm.getSystemProperties();
				String home = props.getProperty("java.home");
				// The path is built from the target VM's java.home, not from this process's.
				String agent = home + File.separator + "lib" + File.separator + "management-agent.jar";
				vm.loadAgent(agent);

				props = vm.getAgentProperties();
				connectorAddress = props.getProperty(CONNECTOR_ADDRESS);
			}
			url = new JMXServiceURL(connectorAddress);
			return JMXConnectorFactory.connect(url);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

}
