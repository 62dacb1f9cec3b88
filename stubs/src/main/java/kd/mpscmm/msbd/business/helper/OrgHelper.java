// Stand-in for another app's org helper: answers from the org-structure rows (bos_org_structure) of the store.
package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgHelper {
	/**
	 * Each org that stands in the from-view's structure, mapped to its default corporate org: the nearest org at or
	 * above it in the to-view's structure that is a company. Orgs with none are left out.
	 */
	public static Map<Long, Long> getDefaultCorporateOrg(List<Long> orgIds, String fromViewType, String toViewType, String direct) {
		Map<Long, Long> parents = new HashMap<>();
		Set<Long> inFromView = new HashSet<>();
		for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org,view.treetype view,parent",
				new QFilter("view.treetype", "in", new String[] { fromViewType, toViewType }).toArray())) {
			if (fromViewType.equals(row.getString("view"))) {
				inFromView.add(row.getLong("org"));
			}
			if (toViewType.equals(row.getString("view"))) {
				parents.put(row.getLong("org"), row.getLong("parent"));
			}
		}
		Set<Long> companies = new HashSet<>();
		for (DynamicObject row : QueryServiceHelper.query("bos_org", "id", new QFilter("iscompany", "=", true).toArray())) {
			companies.add(row.getLong("id"));
		}
		Map<Long, Long> result = new HashMap<>();
		for (Long orgId : orgIds) {
			if (!inFromView.contains(orgId)) {
				continue;
			}
			Set<Long> seen = new HashSet<>();
			for (Long at = orgId; at != null && at != 0L && seen.add(at); at = parents.get(at)) {
				if (companies.contains(at) && parents.containsKey(at)) {
					result.put(orgId, at);
					break;
				}
			}
		}
		return result;
	}

	/** The org's company ("id"), as the org service finds it; an empty map when there is none. */
	public static Map<String, Object> getCompanyByOrgAndCorporation(Long orgId, Boolean includeSelf, Boolean corporation) {
		return kd.bos.servicehelper.org.OrgUnitServiceHelper.getCompanyByOrg(orgId, includeSelf, corporation);
	}

	/** Each org's company, as the org service finds it searching upward ("isSearchUpward"); orgs with none are left out. */
	public static Map<Long, Long> getCompanyByOrgAndCorporation(List<Long> orgIds, Map<String, Object> param) {
		Map<Long, Long> companies = new HashMap<>();
		for (Long orgId : orgIds) {
			Object company = getCompanyByOrgAndCorporation(orgId, (Boolean) param.get("isBizUnit"), (Boolean) param.get("isSearchUpward")).get("id");
			if (company != null) {
				companies.put(orgId, (Long) company);
			}
		}
		return companies;
	}
}
