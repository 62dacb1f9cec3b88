// Stand-in for the platform's raw SQL service, run on the stand-in store.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.standin.RowsDataSet;
import kd.bos.standin.Store;

public class DB {
	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		synchronized (Store.class) {
			try (PreparedStatement ps = Store.prepare(sql, params); ResultSet rs = ps.executeQuery()) {
				return RowsDataSet.read(rs);
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage() + " in " + sql, e);
			}
		}
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
		return queryDataSet(algoKey, route, sql, new Object[0]);
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
		return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
	}

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		synchronized (Store.class) {
			try (PreparedStatement ps = Store.prepare(sql, params); ResultSet rs = ps.executeQuery()) {
				return handler.handle(rs);
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage() + " in " + sql, e);
			}
		}
	}

	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		return query(route, sql, new Object[0], handler);
	}

	public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
		return query(route, sql.getSQL(), sql.getParams(), handler);
	}

	public static boolean execute(DBRoute route, String sql, Object[] params) {
		Store.execute(sql, params);
		return true;
	}

	public static boolean execute(DBRoute route, String sql) {
		return execute(route, sql, new Object[0]);
	}

	public static boolean execute(DBRoute route, SqlBuilder sql) {
		return execute(route, sql.getSQL(), sql.getParams());
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
		int[] counts = new int[params.size()];
		for (int i = 0; i < counts.length; i++) {
			counts[i] = Store.execute(sql, params.get(i));
		}
		return counts;
	}

	public static long genLongId(String table) {
		return Store.nextId();
	}

	public static long[] genLongIds(String table, int count) {
		return genGlobalLongIds(count);
	}

	public static long genGlobalLongId() {
		return Store.nextId();
	}

	public static long[] genGlobalLongIds(int count) {
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = Store.nextId();
		}
		return ids;
	}
}
