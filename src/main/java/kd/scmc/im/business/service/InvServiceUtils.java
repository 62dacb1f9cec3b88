/*
 * Static helpers about inventory bill metadata. isInvBillTpl looks up an entity's metadata by its
 * name and tests the metadata's inherit path.
 */
package kd.scmc.im.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.sdk.annotation.SdkDeprecated;

public class InvServiceUtils {

	@Deprecated
	public static boolean isInvBillTpl(IDataEntityType dt) {
		String id = MetadataDao.getIdByNumber(dt.getName(), MetaCategory.Entity);
		AbstractMetadata meta = MetadataDao.readMeta(id, MetaCategory.Entity);
		String inheritPath = meta.getInheritPath();
		if (inheritPath.indexOf("=X/BC3OE8DJ") != -1) {// 是否是库存异动单子类
			return true;
		}
		return false;
	}

	@SdkDeprecated
	@Deprecated
	public static void excuteInvAccService(DynamicObject[] invBills, String operationKey) {
	}
}
