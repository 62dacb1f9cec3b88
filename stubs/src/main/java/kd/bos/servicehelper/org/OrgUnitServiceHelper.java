// Stand-in for the platform's org service: answers from the org-structure rows (bos_org_structure) and business relation rows (bos_org_bizrelation) of the store.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

	/**
	 * The relations (bos_org_bizrelation rows) between the param's view types that touch its org: with direction
	 * "fromorg" the org is the relation's "to" org and the answer lists the "from" orgs, else the other way round.
	 * "orgId" holds the ids, "data" a map per relation with "orgId" and "isDefault".
	 */
	public static Map<String, Object> getOrgRelation(OrgRelationParam param) {
		boolean fromOrgs = "fromorg".equals(param.getDirectViewType());
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter(fromOrgs ? "toorg" : "org", "=", param.getOrgId()));
		filters.add(new QFilter("fromviewtype", "=", param.getFromViewType()));
		filters.add(new QFilter("toviewtype", "=", param.getToViewType()));
		if (param.getNumber() != null) {
			filters.add(new QFilter("typenumber", "=", param.getNumber()));
		}
		List<Long> ids = new ArrayList<>();
		List<Map<String, Object>> data = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query("bos_org_bizrelation", "org,toorg,isdefault", filters.toArray(new QFilter[0]), "id")) {
			Long id = row.getLong(fromOrgs ? "org" : "toorg");
			if (!ids.contains(id)) {
				ids.add(id);
				Map<String, Object> detail = new HashMap<>();
				detail.put("orgId", id);
				detail.put("isDefault", row.getBoolean("isdefault"));
				data.add(detail);
			}
		}
		Map<String, Object> result = new HashMap<>();
		result.put("orgId", ids);
		result.put("data", data);
		return result;
	}

	/** The related org flagged default among those of getOrgRelation, or null. */
	@SuppressWarnings("unchecked")
	public static Object getDefaultOrgRelation(OrgRelationParam param) {
		for (Map<String, Object> detail : (List<Map<String, Object>>) getOrgRelation(param).get("data")) {
			if (Boolean.TRUE.equals(detail.get("isDefault"))) {
				return detail.get("orgId");
			}
		}
		return null;
	}

	/** The orgs of the from view type related to the org of the given view type. */
	@SuppressWarnings("unchecked")
	public static List<Long> getFromOrgs(String viewType, Long orgId, String fromViewType) {
		OrgRelationParam param = new OrgRelationParam();
		param.setOrgId(orgId);
		param.setFromViewType(fromViewType);
		param.setToViewType(viewType);
		param.setDirectViewType("fromorg");
		return (List<Long>) getOrgRelation(param).get("orgId");
	}

	/** Whether the org has the function: it stands in the structure of that view (tree) type. */
	public static boolean checkOrgFunction(Long orgId, String orgFunction) {
		return QueryServiceHelper.exists("bos_org_structure",
				new QFilter[] { new QFilter("org", "=", orgId), new QFilter("view.treetype", "=", orgFunction) });
	}

	/** The org's company ("id"): the nearest company at or above it in the administrative ("01") structure; empty if none. */
	public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean includeSelf, Boolean corporation) {
		Map<String, Object> company = new HashMap<>();
		Long id = kd.mpscmm.msbd.business.helper.OrgHelper.getDefaultCorporateOrg(java.util.Collections.singletonList(orgId), "01", "01", null)
				.get(orgId);
		if (id != null) {
			company.put("id", id);
		}
		return company;
	}

	/** As the three-argument form; with includeSelf the org itself comes first when it has the from view's function. */
	public static List<Long> getFromOrgs(String viewType, Long orgId, String fromViewType, boolean includeSelf) {
		List<Long> orgs = new ArrayList<>(getFromOrgs(viewType, orgId, fromViewType));
		if (includeSelf && !orgs.contains(orgId) && checkOrgFunction(orgId, fromViewType)) {
			orgs.add(0, orgId);
		}
		return orgs;
	}

	/** The administrative orgs (departments) below the orgs in the default administrative ("01") structure: all levels, or the direct children only. */
	public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean includeSub) {
		Map<Long, List<Long>> children = new HashMap<>();
		for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org,parent", new QFilter[] {
				new QFilter("view.treetype", "=", "01"), new QFilter("view.isdefault", "=", true) }, "id")) {
			children.computeIfAbsent(row.getLong("parent"), k -> new ArrayList<>()).add(row.getLong("org"));
		}
		List<Long> depts = new ArrayList<>();
		java.util.Deque<Long> open = new java.util.ArrayDeque<>(orgIds);
		while (!open.isEmpty()) {
			for (Long child : children.getOrDefault(open.poll(), new ArrayList<>())) {
				if (!depts.contains(child)) {
					depts.add(child);
					if (includeSub) {
						open.add(child);
					}
				}
			}
		}
		return depts;
	}
}
