// Stand-in for the platform's org service: answers from the org-structure rows (bos_org_structure) and business relation rows (bos_org_bizrelation) of the store.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
	/** The org at the top of the default administrative ("01") structure; 0 when there is none. */
	public static long getRootOrgId() {
		DynamicObject root = QueryServiceHelper.queryOne("bos_org_structure", "org", new QFilter[] { new QFilter("view.treetype", "=", "01"),
				new QFilter("view.isdefault", "=", true), new QFilter("parent", "=", 0L) });
		return root == null ? 0L : root.getLong("org");
	}

	/**
	 * The orgs related to the param's org by relations of its type number between its two view types: the "to" orgs when
	 * the direction is the from view type, else the "from" orgs.
	 */
	public static List<Long> getBizRelationOrgIds(OrgRelationParam param) {
		boolean forward = param.getDirectViewType() != null && param.getDirectViewType().equals(param.getFromViewType());
		List<Long> orgs = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query("bos_org_bizrelation", "org,toorg", new QFilter[] {
				new QFilter(forward ? "org" : "toorg", "=", param.getOrgId()), new QFilter("typenumber", "=", param.getNumber()),
				new QFilter("fromviewtype", "=", param.getFromViewType()), new QFilter("toviewtype", "=", param.getToViewType()) })) {
			orgs.add(row.getLong(forward ? "toorg" : "org"));
		}
		return orgs;
	}

	/** The orgs below the given ones in the structure of the view (bos_org_structure rows), at any depth; the given ones too when asked. */
	public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf) {
		java.util.LinkedHashSet<Long> found = new java.util.LinkedHashSet<>();
		List<Long> level = new ArrayList<>(orgIds);
		while (!level.isEmpty()) {
			List<Long> next = new ArrayList<>();
			for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org", new QFilter[] { new QFilter("view", "=", viewId),
					new QFilter("parent", "in", level) })) {
				if (found.add(row.getLong("org"))) {
					next.add(row.getLong("org"));
				}
			}
			level = next;
		}
		if (includeSelf) {
			found.addAll(orgIds);
		}
		return new ArrayList<>(found);
	}
}
