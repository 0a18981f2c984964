/*
 * Adds up the count, errors, total time and maximum time of SQL executions in one record per
 * (service, connection, statement hash). Updates and the period-end snapshot both lock the table.
 * send clears the table while copying, then ships the records as one StatSqlPack outside the lock.
 */
package valvadex.agent.stat;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.StatSqlPack;
import valvadex.lang.pack.StatSqlPack.SqlRec;
import valvadex.util.LinkedMap;

/**
 * SQL statistics per (service, dbc, sql) for the current five-minute period; a
 * full table (stat_sql_max_count) takes no new key until the next period.
 */
public class StatSql {
	private static StatSql instance;

	public static synchronized StatSql getInstance() {
		if (instance == null) {
			instance = new StatSql();
		}
		return instance;
	}

	private static class Key {
		final int service, dbc, sql;

		Key(int service, int dbc, int sql) {
			this.service = service;
			this.dbc = dbc;
			this.sql = sql;
		}

		@Override
		public int hashCode() {
			// For example, service 1, dbc 2 and sql 3 give (1*31+2)*31+3 = 1026. The fields are
			// combined in the same order that equals compares them.
			return (service * 31 + dbc) * 31 + sql;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Key))
				return false;
			Key o = (Key) obj;
			return service == o.service && dbc == o.dbc && sql == o.sql;
		}
	}

	private LinkedMap<Key, SqlRec> table = new LinkedMap<Key, SqlRec>();

	public void addSqlTime(int serviceHash, int dbc, int sqlHash, int elapsed, boolean error) {
		Key key = new Key(serviceHash, dbc, sqlHash);
		synchronized (table) {
			SqlRec r = table.get(key);
			if (r == null) {
				// The cap applies only when a key is added. Keys already in the table keep
				// counting until the next send.
				if (table.size() >= ConfStat.stat_sql_max_count)
					return;
				r = new SqlRec();
				r.service = serviceHash;
				r.dbc = dbc;
				r.sql = sqlHash;
				table.put(key, r);
			}
			r.count++;
			if (error)
				r.error++;
			// The totals are updated under the table lock, so concurrent calls for the same key
			// don't lose increments.
			r.time_sum += elapsed;
			if (elapsed > r.time_max)
				r.time_max = elapsed;
		}
	}

	protected void send(long now) {
		List<SqlRec> list = new ArrayList<SqlRec>();
		synchronized (table) {
			Enumeration<LinkedMap.LinkedEntry<Key, SqlRec>> en = table.entries();
			while (en.hasMoreElements())
				list.add(en.nextElement().getValue());
			// Clearing in the same locked step as the copy means the next period starts empty.
			table.clear();
		}
		if (list.size() == 0)
			return;
		try {
			StatSqlPack p = new StatSqlPack().setRecords(list);
			p.time = now;
			DataPackSender.send(p);
		} catch (Exception e) {
			// The records were already removed from the table, so a failed send loses them.
			Logger.println("A215", 10, e.toString());
		}
	}

	protected void clear() {
		table.clear();
	}

	protected int size() {
		return table.size();
	}
}
