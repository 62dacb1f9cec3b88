// Stand-in for the platform's user service: the current user from the request context; departments from bos_user rows.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {
	public static long getCurrentUserId() {
		return RequestContext.get().getCurrUserId();
	}

	/** The departments of the user's posts (bos_user entry rows); the flags (sub-departments, part-time posts) have no rows to add here. */
	public static List<Long> getUserDepartments(long userId, boolean includeSub, boolean includePartTime) {
		List<Long> depts = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query("bos_user", "entryentity.dpt dpt", new QFilter[] { new QFilter("id", "=", userId) })) {
			if (row.getLong("dpt") != 0L) {
				depts.add(row.getLong("dpt"));
			}
		}
		return depts;
	}

	/** The current user's bos_user row with the given properties; null when the store has none. */
	public static DynamicObject getCurrentUser(String selectProperties) {
		return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("bos_user", selectProperties,
				new QFilter[] { new QFilter("id", "=", getCurrentUserId()) });
	}
}
