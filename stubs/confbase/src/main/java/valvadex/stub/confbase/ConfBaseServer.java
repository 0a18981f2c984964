/*
 * Stand-in for the vendor's configuration server, which cannot be had. It serves the settings it
 * is started with to the agent's ConfBaseClientThread (keys confbase_enabled, confbase_host,
 * confbase_port, confbase_id).
 *
 * Protocol: the agent sends one line "GET <confbase_id>\n"; the server answers with the settings
 * as properties-file text (UTF-8) and closes the connection. Every agent id gets the same settings.
 *
 * Usage: java valvadex.stub.confbase.ConfBaseServer [port] (settings.properties | key=value ...)
 *   port  default 6800, bound to 127.0.0.1
 *   a file is read again for every request, so edits reach the agents at their next poll
 */
package valvadex.stub.confbase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

public class ConfBaseServer {

	public static void main(String[] args) throws Exception {
		int port = 6800;
		int i = 0;
		if (args.length > 0 && args[0].matches("\\d+")) {
			port = Integer.parseInt(args[0]);
			i = 1;
		}
		File file = null;
		Properties fixed = new Properties();
		for (; i < args.length; i++) {
			int x = args[i].indexOf('=');
			if (x > 0) {
				fixed.setProperty(args[i].substring(0, x).trim(), args[i].substring(x + 1).trim());
			} else {
				file = new File(args[i]);
			}
		}
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("confbase listening on 127.0.0.1:" + port + (file == null ? "" : " serving " + file));
		while (true) {
			Socket s = server.accept();
			try {
				s.setSoTimeout(10000);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				String request = in.readLine();
				Properties p = new Properties();
				if (file != null) {
					FileInputStream fin = new FileInputStream(file);
					try {
						p.load(fin);
					} finally {
						fin.close();
					}
				}
				p.putAll(fixed);
				StringWriter text = new StringWriter();
				p.store(text, null);
				OutputStream out = s.getOutputStream();
				out.write(text.toString().getBytes("UTF-8"));
				out.flush();
				System.out.println(s.getRemoteSocketAddress() + " " + request + " -> " + p.size() + " settings");
			} catch (Exception e) {
				System.out.println(s.getRemoteSocketAddress() + " failed: " + e);
			} finally {
				s.close();
			}
		}
	}
}
