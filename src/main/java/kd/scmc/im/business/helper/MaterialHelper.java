/*
 * Navigates from a material business-info object to its master material through masterid. From
 * that master it reads the auxptyunit or baseunit unit.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 物料帮助类：物料业务信息（库存、采购、销售信息等）对应的物料主档及其单位
 */
public class MaterialHelper {

	/**
	 * 物料业务信息的物料主档
	 */
	public static DynamicObject getMaterialByMatBiz(DynamicObject materialBizInfo) {
		return materialBizInfo.getDynamicObject("masterid");
	}

	/**
	 * 物料的辅助单位（取自物料主档）
	 */
	public static DynamicObject getMaterialBizUnit(DynamicObject material) {
		// Both unit getters expect the business-info object, not the master. A missing master
		// gives null.
		DynamicObject master = getMaterialByMatBiz(material);
		return master == null ? null : master.getDynamicObject("auxptyunit");
	}

	/**
	 * 物料的计价单位：物料主档的基本单位
	 */
	public static DynamicObject getMaterialPriceUnit(DynamicObject material) {
		DynamicObject master = getMaterialByMatBiz(material);
		return master == null ? null : master.getDynamicObject("baseunit");
	}
}
