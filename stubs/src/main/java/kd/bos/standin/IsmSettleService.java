// Stand-in for the inter-org settlement app's settle service: answers from ism_settlerecord rows.
package kd.bos.standin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class IsmSettleService {
	private IsmSettleService() {
	}

	/**
	 * The bills that fail the settle check, by form: "nosettle" holds those with no settle record, "settlefail" those
	 * whose latest record failed.
	 */
	public static Map<String, Set<Long>> validateSettle(Map<String, Set<Long>> bills) {
		Map<String, Set<Long>> result = new HashMap<>();
		result.put("nosettle", new HashSet<>());
		result.put("settlefail", new HashSet<>());
		for (Map.Entry<String, Set<Long>> form : bills.entrySet()) {
			for (Long billId : form.getValue()) {
				DynamicObject last = null;
				for (DynamicObject record : QueryServiceHelper.query("ism_settlerecord", "issuccess",
						new QFilter("billentity", "=", form.getKey()).and("billid", "=", billId).toArray(), "id")) {
					last = record;
				}
				if (last == null) {
					result.get("nosettle").add(billId);
				} else if (!last.getBoolean("issuccess")) {
					result.get("settlefail").add(billId);
				}
			}
		}
		return result;
	}
}
