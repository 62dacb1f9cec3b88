// Stand-in for the base-data app's require-type service: the require type of a material in an org, from bd_requiretype
// rows (org, material).
package kd.bos.standin;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class RequireTypeService {
	private RequireTypeService() {
	}

	/** Per org id and material master id (their ids joined as text), the id of the require type of that pair. */
	public static Map<String, Long> getRequireType(Map<Long, Set<Long>> orgMaterials, String formId) {
		Map<String, Long> types = new HashMap<>();
		for (Map.Entry<Long, Set<Long>> org : orgMaterials.entrySet()) {
			for (DynamicObject row : QueryServiceHelper.query("bd_requiretype", "id,material",
					new QFilter("org", "=", org.getKey()).and("material", "in", org.getValue()).toArray())) {
				types.put(org.getKey() + "" + row.getLong("material"), row.getLong("id"));
			}
		}
		return types;
	}
}
