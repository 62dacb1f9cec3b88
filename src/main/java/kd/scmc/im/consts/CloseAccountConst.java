/*
 * Supplies the localised prompt texts for closing and reopening inventory accounts. Each getter
 * loads its text by key from the scmc-im-business resource project every time it is called. Texts
 * containing %s are format patterns, and the caller must fill them in the order noted on each
 * getter.
 */
package kd.scmc.im.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * 关账提示信息
 */
public class CloseAccountConst {

	/**
	 * This is the resource project for every key here, and the keys CloseAccountConst_0 to
	 * CloseAccountConst_10 must stay unique within it.
	 */
	private static final String PROJECT = "scmc-im-business";

	private CloseAccountConst() {
	}

	/** 参数：组织名称、仓库名称 */
	public static String getLOCKMSGFORMAT() {
		return ResManager.loadKDString("组织“%s”的仓库“%s”正在关账或反关账，请稍后再试。", "CloseAccountConst_0", PROJECT);
	}

	/** 参数：组织名称、仓库名称 */
	public static String getCloseDateAfterThisMonth() {
		// Takes two placeholders in the same order as the lock message: the organisation first,
		// then the warehouse.
		return ResManager.loadKDString("组织“%s”的仓库“%s”的关账日期需早于本月1日。", "CloseAccountConst_1", PROJECT);
	}

	public static String getCLOSEDATEVALIDATEMSGFORMAT() {
		// Takes no arguments and can be shown as it is.
		return ResManager.loadKDString("关账日期不能早于上次关账日期。", "CloseAccountConst_2", PROJECT);
	}

	public static String getUNCLOSEDATEVALIDATEMSGFORMAT() {
		return ResManager.loadKDString("没有可反关账的关账记录。", "CloseAccountConst_3", PROJECT);
	}

	/** 参数：单据名称 */
	public static String getUNAUDITFORMAT() {
		return ResManager.loadKDString("%s存在未审核的单据：", "CloseAccountConst_4", PROJECT);
	}

	/** 参数：单据名称 */
	public static String getTEMPORARYANDSUBMITFORMAT() {
		return ResManager.loadKDString("%s存在暂存和已提交的单据：", "CloseAccountConst_5", PROJECT);
	}

	/** 参数：单据名称 */
	public static String getTEMPORARYSTORAGEFORMAT() {
		return ResManager.loadKDString("%s存在暂存的单据：", "CloseAccountConst_6", PROJECT);
	}

	/** 参数：单据名称 */
	public static String getSUBMITFORMAT() {
		return ResManager.loadKDString("%s存在已提交的单据：", "CloseAccountConst_7", PROJECT);
	}

	/** 参数：单据名称 */
	public static String getNotConvertAp() {
		return ResManager.loadKDString("%s存在未生成应付的单据：", "CloseAccountConst_8", PROJECT);
	}

	/** 参数：单据名称 */
	public static String getNotSETTLE() {
		return ResManager.loadKDString("%s存在未结算的单据：", "CloseAccountConst_9", PROJECT);
	}

	/** 参数：单据名称 */
	public static String getSETTLEFAILED() {
		return ResManager.loadKDString("%s存在结算失败的单据：", "CloseAccountConst_10", PROJECT);
	}
}
