/*
 * Passes a parameterized SQL query straight to DB.queryDataSet on the given route and returns its
 * DataSet.
 */
package kd.scmc.im.utils;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 数据库查询工具
 */
public class DBUtils {

	private DBUtils() {
	}

	/**
	 * 按路由执行带参数的查询，返回结果集
	 */
	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		return DB.queryDataSet(algoKey, route, sql, params);
	}
}
