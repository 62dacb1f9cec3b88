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
}
