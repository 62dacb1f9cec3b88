/*
 * Picks the inbound or outbound entry key for assembly, disassembly and adjustment bills.
 */
package kd.scmc.im.consts;

/**
 * 形态转换类单据（组装、拆卸、调整）的分录标识
 */
public class TransformBillTplEntryConst {

	private TransformBillTplEntryConst() {
	}

	/**
	 * @param formId 单据标识
	 * @param isInEntry true取入库方分录，false取出库方分录
	 */
	public static String getEntryByBillType(String formId, boolean isInEntry) {
		// 组装单：出库方为组件（afterentity），入库方为组件套件（billentry）；拆卸单、调整单相反
		if ("im_assembbill".equals(formId)) {
			return isInEntry ? "billentry" : "afterentity";
		}
		// Any formId other than im_assembbill, null included, takes this reversed mapping.
		return isInEntry ? "afterentity" : "billentry";
	}
}
