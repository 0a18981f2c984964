package valvadex.agent.trace;

import javax.sql.DataSource;

import valvadex.agent.Logger;

/**
 * DataSources handed out by a naming lookup. Each is registered in ConPool under its class name,
 * so pool readers can find data sources that were never seen being constructed.
 */
public class LoadedContext {

	public static void put(DataSource ds) {
		if (ds == null)
			return;
		try {
			String key = ds.getClass().getName();
			// Logged only for the first instance of a class. regist ignores an instance it already
			// holds.
			if (ConPool.getObjectEnum(key).hasMoreElements() == false) {
				Logger.println("A150", "lookup DataSource " + key);
			}
			ConPool.regist(key, ds);
		} catch (Throwable t) {
		}
	}
}
