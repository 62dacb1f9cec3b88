/*
 * Reads a bill's rows from im_billfieldsetting and indexes each row's entry-level values by the
 * row's entry.field value.
 */
package kd.scmc.im.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据字段设置（im_billfieldsetting）
 */
public class ImBillFieldSettingHelper {

	/**
	 * 单据的字段设置：字段标识 → 该字段的设置（查询字段中分录字段的值，键为去掉分录前缀的字段名）
	 */
	public static Map<String, Map<String, Object>> getSetting(String billEntity, String selectFields) {
		Map<String, Map<String, Object>> settings = new HashMap<>();
		for (DynamicObject row : QueryServiceHelper.query("im_billfieldsetting", selectFields, new QFilter[] {new QFilter("bill", "=", billEntity)})) {
			Map<String, Object> setting = new HashMap<>();
			// Only selected fields that start with entry. go into a setting, keyed without the
			// six-character prefix. For example, entry.field becomes field.
			for (String field : selectFields.split(",")) {
				if (field.trim().startsWith("entry.")) {
					setting.put(field.trim().substring(6), row.get(field.trim()));
				}
			}
			// A later row with the same entry.field replaces the earlier one.
			settings.put(row.getString("entry.field"), setting);
		}
		return settings;
	}
}
