// Stand-in for the base-data app's material master service: switches auxiliary properties of bd_material rows.
package kd.bos.standin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class BdMasterDataService {
	private BdMasterDataService() {
	}

	/**
	 * Sets isuseauxpty of each material; on, adds the given auxiliary properties (id to "affects planning") that the
	 * material lacks; off, removes them all.
	 */
	public static void updateMaterialAuxpty(boolean isUseAuxpty, Map<Long, Map<Long, Boolean>> materials) {
		for (Map.Entry<Long, Map<Long, Boolean>> e : materials.entrySet()) {
			DynamicObject material = BusinessDataServiceHelper.loadSingle(e.getKey(), "bd_material");
			material.set("isuseauxpty", isUseAuxpty);
			DynamicObjectCollection rows = material.getDynamicObjectCollection("auxptyentry");
			if (!isUseAuxpty) {
				rows.clear();
			} else {
				for (Map.Entry<Long, Boolean> prop : e.getValue().entrySet()) {
					if (rows.stream().noneMatch(r -> r.getLong("auxpty") == prop.getKey())) {
						DynamicObject row = rows.addNew();
						row.set("auxpty", prop.getKey());
						row.set("isaffectplan", prop.getValue());
					}
				}
			}
			SaveServiceHelper.save(new DynamicObject[] { material });
		}
	}
}
