/*
 * For each request, it connects a socket to this server's own port with a 3-second timeout and
 * closes it. It then writes "io" to a temporary file, reads it back into a 16-byte buffer, deletes
 * the file, and reports the path and the byte count.
 */
package example;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Connects a socket to this application's port, writes and reads a file: socket and file-open steps.
 */
public class IoServlet extends HttpServlet {
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Socket s = new Socket();
		// connect throws SocketTimeoutException if the connection is not made within 3000 ms, and
		// that propagates out of doGet.
		s.connect(new InetSocketAddress("127.0.0.1", req.getLocalPort()), 3000);
		s.close();
		File f = File.createTempFile("example-io", ".txt");
		FileOutputStream out = new FileOutputStream(f);
		out.write("io".getBytes("UTF-8"));
		out.close();
		FileInputStream in = new FileInputStream(f);
		// The file holds "io" in UTF-8, two bytes, so n is 2.
		int n = in.read(new byte[16]);
		in.close();
		f.delete();
		resp.setContentType("text/plain");
		resp.getWriter().println("socket and file " + f + " read " + n);
	}
}
