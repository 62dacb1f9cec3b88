// Stand-in for the platform's org service: answers from the org-structure rows (bos_org_structure) of the store.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
	/** The org at the top of the default administrative ("01") structure; 0 when there is none. */
	public static long getRootOrgId() {
		DynamicObject root = QueryServiceHelper.queryOne("bos_org_structure", "org", new QFilter[] { new QFilter("view.treetype", "=", "01"),
				new QFilter("view.isdefault", "=", true), new QFilter("parent", "=", 0L) });
		return root == null ? 0L : root.getLong("org");
	}
}
