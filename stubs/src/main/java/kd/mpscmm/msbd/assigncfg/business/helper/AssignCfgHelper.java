// Stand-in for another app's assignment-config helper: field values to assign, from msbd_assigncfg rows.
package kd.mpscmm.msbd.assigncfg.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AssignCfgHelper {
	/**
	 * For the bill and each entry row that has the trigger field: the configs of the entity and field whose condition
	 * value equals the row's value of the field (an id for base data) give the target field and its value.
	 */
	public static Map<DynamicObject, Map<String, Object>> triggerByField(String entityNumber, DynamicObject bill, String triggerField) {
		Map<DynamicObject, Map<String, Object>> result = new LinkedHashMap<>();
		List<DynamicObject> holders = new ArrayList<>();
		holders.add(bill);
		for (kd.bos.dataentity.metadata.IDataEntityProperty p : bill.getDataEntityType().getProperties()) {
			if (p instanceof kd.bos.entity.property.EntryProp) {
				holders.addAll(bill.getDynamicObjectCollection(p.getName()));
			}
		}
		for (DynamicObject cfg : QueryServiceHelper.query("msbd_assigncfg", "condvalue,targetfield,targetvalue", new QFilter[] {
				new QFilter("entity", "=", entityNumber), new QFilter("triggerfield", "=", triggerField) })) {
			for (DynamicObject holder : holders) {
				if (!holder.containsProperty(triggerField) || !holder.containsProperty(cfg.getString("targetfield"))) {
					continue;
				}
				Object value = holder.get(triggerField);
				value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
				if (value != null && value.toString().equals(cfg.getString("condvalue"))) {
					DynamicProperty target = holder.getDataEntityType().getProperty(cfg.getString("targetfield"));
					result.computeIfAbsent(holder, k -> new LinkedHashMap<>()).put(target.getName(), typed(target, cfg.getString("targetvalue")));
				}
			}
		}
		return result;
	}

	private static Object typed(DynamicProperty target, String text) {
		switch (target.getKind()) {
		case "basedata":
		case "long":
			return Long.valueOf(text);
		case "decimal":
			return new BigDecimal(text);
		case "int":
			return Integer.valueOf(text);
		case "boolean":
			return Boolean.valueOf(text);
		default:
			return text;
		}
	}
}
