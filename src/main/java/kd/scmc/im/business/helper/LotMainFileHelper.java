/*
 * Reads lot master-file settings by calling the mscommon LotMainFileService through the biz
 * service dispatcher.
 */
package kd.scmc.im.business.helper;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 批号主档：是否启用、唯一性控制（批号主档服务）
 */
public class LotMainFileHelper {

	private LotMainFileHelper() {
	}

	/**
	 * @return 是否启用批号主档
	 */
	public static boolean isUseLotMainFile() {
		// Boolean.TRUE.equals turns a null or non-Boolean result into false.
		return Boolean.TRUE.equals(DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "LotMainFileService",
				"isUseLotMainFile", new Object[0]));
	}

	/**
	 * @return 批号主档唯一性控制，3、4为按组织唯一
	 */
	public static int getUnqctrl() {
		// Callers treat 3 and 4 as unique per organization.
		return (Integer) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "LotMainFileService", "getUnqctrl",
				new Object[0]);
	}
}
