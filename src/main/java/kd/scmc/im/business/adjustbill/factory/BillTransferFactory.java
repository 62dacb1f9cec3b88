/*
 * Chooses the IBillTransfer for a given key from a static map filled once in the static
 * initializer; it holds one entry, whose RealBalRptTransfer instance is shared by every caller.
 */
package kd.scmc.im.business.adjustbill.factory;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.scmc.im.business.adjustbill.service.IBillTransfer;
import kd.scmc.im.business.adjustbill.service.impl.RealBalRptTransfer;

/**
 * 单据转换器工厂类
 */
public class BillTransferFactory {

    /**
     * 保存所有可用的转换器
     */
    private static Map<String, IBillTransfer> billTransferMap = new HashMap<>();

    static {
        billTransferMap.put("realbalrpt_adjustbill_std_bt_s_b", new RealBalRptTransfer());
    }

    /**
     * 根据来源单据类型获取指定的转换器
     *
     * @param sourceFormId 来源单据类型
     * @return 转换器
     */
    public static IBillTransfer getBillTransfer(String sourceFormId) {
        // A null key returns null instead of throwing, while an unknown non-null key throws a
        // KDBizException with a localized message naming the key.
        if (sourceFormId == null) {
            return null;
        }
        if (billTransferMap.containsKey(sourceFormId)) {
            return billTransferMap.get(sourceFormId);
        }
        throw new KDBizException(ResManager.loadKDString("“%s”没有找到对应的单据转换类。", "TransferAdjustBill_2", "scmc-im-business", sourceFormId));
    }
}
