// Stand-in for the platform's permission service: answers from the permission rows (perm_orgperm) of the store; a row
// without an org grants every org.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
	public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
		return getAllPermOrgs(userId, null, appId, entityNum, permItemId);
	}

	/** With a view type, only the orgs that stand in that view's structure. */
	public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum, String permItemId) {
		List<Long> orgIds = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query("perm_orgperm", "org", filters(userId, appId, entityNum, permItemId))) {
			if (row.getLong("org") == 0L) {
				return new HasPermOrgResult(true, new ArrayList<>());
			}
			if (viewType == null || QueryServiceHelper.exists("bos_org_structure",
					new QFilter[] { new QFilter("org", "=", row.getLong("org")), new QFilter("view.treetype", "=", viewType) })) {
				orgIds.add(row.getLong("org"));
			}
		}
		return new HasPermOrgResult(false, orgIds);
	}

	/** 1 when the user holds the permission item on the org, else 0. */
	public static int checkPermission(long userId, Long orgId, String appId, String entityNum, String permItemId) {
		QFilter[] filters = filters(userId, appId, entityNum, permItemId);
		filters[0].and(new QFilter("org", "=", orgId).or(new QFilter("org", "=", 0L)));
		return QueryServiceHelper.exists("perm_orgperm", filters) ? 1 : 0;
	}

	private static QFilter[] filters(long userId, String appId, String entityNum, String permItemId) {
		return new QFilter[] { new QFilter("user", "=", userId), new QFilter("app", "=", appId), new QFilter("entity", "=", entityNum),
				new QFilter("permitem", "=", permItemId) };
	}
}
