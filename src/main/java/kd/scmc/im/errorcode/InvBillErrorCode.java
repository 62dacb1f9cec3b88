/*
 * Builds inventory-bill error codes, where each getter creates a fresh ErrorCode that pairs a
 * fixed code name with text loaded in the current language from the scmc-im-business resources.
 */
package kd.scmc.im.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 库存单据错误码
 */
public class InvBillErrorCode {

	public ErrorCode getNO_ORG() {
		return new ErrorCode("NO_ORG", ResManager.loadKDString("请先选择库存组织。", "InvBillErrorCode_0", "scmc-im-business"));
	}

	public ErrorCode getSELECT_WAREHOUSE() {
		return new ErrorCode("SELECT_WAREHOUSE", ResManager.loadKDString("请先选择仓库。", "InvBillErrorCode_1", "scmc-im-business"));
	}

	public ErrorCode getEMPTY_BIZTYPE() {
		return new ErrorCode("EMPTY_BIZTYPE", ResManager.loadKDString("业务类型为空，请先维护单据类型的业务类型。", "InvBillErrorCode_2", "scmc-im-business"));
	}

	/**
	 * The message holds two positional placeholders, filled in order with the bill and its
	 * business type, for example through CommonUtils.getCodeErrorMessage.
	 */
	public ErrorCode getNO_INVSCHEME() {
		return new ErrorCode("NO_INVSCHEME", ResManager.loadKDString("单据%1$s的业务类型%2$s没有可用的库存事务。", "InvBillErrorCode_3", "scmc-im-business"));
	}

	public ErrorCode getERROR_MATERIAL_INV() {
		return new ErrorCode("ERROR_MATERIAL_INV", ResManager.loadKDString("物料库存信息没有对应的物料。", "InvBillErrorCode_4", "scmc-im-business"));
	}
}
