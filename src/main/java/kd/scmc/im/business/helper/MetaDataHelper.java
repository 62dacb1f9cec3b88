/*
 * Checks whether a field exists on a bill header or on a named entry, using the model's entity
 * metadata.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 元数据帮助类
 */
public class MetaDataHelper {

	/**
	 * 单据体是否有该字段
	 */
	public static boolean isExistField(IDataModel model, String entryKey, String fieldKey) {
		EntityType entry = model.getDataEntityType().getAllEntities().get(entryKey);
		// An unknown entry key gives false rather than an exception.
		return entry != null && entry.getProperty(fieldKey) != null;
	}

	/**
	 * 实体（单据头）是否有该字段
	 */
	public static boolean isExistField(DynamicObjectType type, String fieldKey) {
		// Only the type's own properties are checked, so an entry field is not found through the
		// header type.
		return type.getProperties().containsKey(fieldKey);
	}

	/**
	 * 单据头是否有该字段
	 */
	public static boolean isExistField(IDataModel model, String fieldKey) {
		return isExistField(model.getDataEntityType(), fieldKey);
	}
}
