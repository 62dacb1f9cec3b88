/*
 * Fills a per-row field with the no-update field list taken from each row's require type. It also
 * splits such a comma-separated value into field identifiers.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 库存不允许修改的字段：按分录行的申请类型设置，并解析为字段列表
 */
public class NoUpdateFieldsAnalysisHelper {

	private NoUpdateFieldsAnalysisHelper() {
	}

	/**
	 * 为有物料的分录行设置库存不允许修改的字段（取自行上申请类型的配置，无申请类型时为空）
	 */
	public static void setNoUpdateFields(IDataModel model, String entryKey, String materialField, String noUpdateField,
			String requireTypeField) {
		int rowCount = model.getEntryRowCount(entryKey);
		for (int i = 0; i < rowCount; i++) {
			// Rows without a material keep whatever value their no-update field already has.
			if (model.getValue(materialField, i) == null) {
				continue;
			}
			// fields stays null when there is no require-type field or the row's require type is
			// empty, so null is written over any earlier value.
			String fields = null;
			if (requireTypeField != null) {
				DynamicObject requireType = (DynamicObject) model.getValue(requireTypeField, i);
				if (requireType != null) {
					fields = requireType.getString("noupdatefields");
				}
			}
			model.setValue(noUpdateField, fields, i);
		}
	}

	/**
	 * @param fieldValue 逗号分隔的字段标识
	 * @return 字段标识列表
	 */
	public static List<String> getNoUpdateFieldsList(String fieldValue) {
		if (fieldValue == null || fieldValue.trim().isEmpty()) {
			// Null or blank input gives an immutable empty list.
			return Collections.emptyList();
		}
		List<String> fields = new ArrayList<>();
		// Blank items are dropped and kept items are trimmed. For example, " qty, ,price " gives
		// [qty, price].
		for (String field : fieldValue.split(",")) {
			if (!field.trim().isEmpty()) {
				fields.add(field.trim());
			}
		}
		return fields;
	}
}
