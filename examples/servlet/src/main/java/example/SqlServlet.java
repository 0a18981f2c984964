package example;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tomcat.jdbc.pool.DataSource;

/**
 * SQL on an in-memory H2 database behind a Tomcat JDBC pool: a query with parameters whose rows
 * are fetched, and an update and a batch through a plain Statement. Parameters: name (a LIKE pattern),
 * hold (ms to keep the connection), leak (leave a connection open and run the GC, so the
 * unclosed connection is collected).
 */
public class SqlServlet extends HttpServlet {
	private DataSource ds;

	public void init() throws ServletException {
		ds = new DataSource();
		ds.setDriverClassName("org.h2.Driver");
		// DB_CLOSE_DELAY=-1 keeps the in-memory database while no connection is open; without it
		// the table would vanish when init closes its connection.
		ds.setUrl("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
		ds.setInitialSize(2);
		try {
			Connection c = ds.getConnection();
			try {
				Statement st = c.createStatement();
				st.execute("CREATE TABLE IF NOT EXISTS item(id INT PRIMARY KEY, name VARCHAR(40), hits INT)");
				// IF NOT EXISTS and MERGE let init run again without failing; a rerun sets hits
				// back to 0.
				PreparedStatement ps = c.prepareStatement("MERGE INTO item KEY(id) VALUES(?, ?, 0)");
				String[] names = { "apple", "apricot", "banana", "cherry" };
				for (int i = 0; i < names.length; i++) {
					ps.setInt(1, i + 1);
					ps.setString(2, names[i]);
					ps.executeUpdate();
				}
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			throw new ServletException(e);
		}
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		String name = req.getParameter("name");
		String hold = req.getParameter("hold");
		int rows = 0;
		int updated;
		try {
			if (req.getParameter("leak") != null) {
				openAndForget();
				// Only asks for a collection; the JVM may ignore it.
				System.gc();
			}
			Connection c = ds.getConnection();
			try {
				PreparedStatement ps = c.prepareStatement("SELECT id, name FROM item WHERE name LIKE ? AND hits >= ?");
				// Without name the pattern "%" matches all 4 rows.
				ps.setString(1, name == null ? "%" : name);
				// hits starts at 0 and only grows, so this bound filters nothing.
				ps.setInt(2, 0);
				ResultSet rs = ps.executeQuery();
				while (rs.next())
					rows++;
				rs.close();
				ps.close();
				Statement st = c.createStatement();
				// updated is the number of rows, 4.
				updated = st.executeUpdate("UPDATE item SET hits = hits + 1");
				// Leaves every value unchanged.
				st.addBatch("UPDATE item SET hits = hits WHERE id = 1");
				st.executeBatch();
				st.close();
				// Keeps the connection out of the pool for hold ms.
				if (hold != null)
					Thread.sleep(Long.parseLong(hold));
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			throw new ServletException(e);
		} catch (InterruptedException e) {
			throw new ServletException(e);
		}
		resp.setContentType("text/plain");
		resp.getWriter().println("rows " + rows + " updated " + updated);
	}

	/**
	 * Takes a connection and never closes it.
	 */
	private void openAndForget() throws SQLException {
		ds.getConnection().createStatement().execute("SELECT COUNT(*) FROM item");
	}
}
