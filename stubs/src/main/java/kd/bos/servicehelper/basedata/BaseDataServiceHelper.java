// Stand-in for the platform's base data service: the sharing filter of base data by org (a row belongs to its create org).
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
	/** Rows of the entity the orgs may use: those created by one of them. The flag (shared rows) has no rows to add here. */
	public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeShared) {
		return new QFilter("createorg", "in", orgIds);
	}
}
