/*
 * Derives each bill entry's second-unit quantity (qtyunit2nd) from its base quantity: qtyCalc
 * walks a collection and hands every entry to entryAuxptyQtyCalc with one shared conversion-rate
 * cache. entryAuxptyQtyCalc resolves the master material, gets the rate from BillUnitAndQtytHelper
 * and divides.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.scmc.im.consts.Constants;
import kd.scmc.im.enums.PrecisionAccountEnum;
import kd.scmc.im.errorcode.InvBillErrorCode;
import kd.scmc.im.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 库存单据工具类
 */
public class InvBillCalcHelper {
    /**
     * 计算所有分录辅单位数量
     *
     * @param entrycoll  分录集合
     * @param entityName 实体
     * @return 分录集合
     */
    @Deprecated
    public static DynamicObjectCollection qtyCalc(DynamicObjectCollection entrycoll, String entityName) {
        int size = entrycoll.size();
        // One cache is shared by all entries, so a repeated material and unit pair reuses the
        // earlier rate lookup.
        Map<String, String> cacheMap = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            DynamicObject entry = entrycoll.get(i);
            entryAuxptyQtyCalc(entry, entityName, cacheMap);
        }
        return entrycoll;
    }

    /**
     * 计算总的辅单位数量
     *
     * @param entry
     * @param entityName
     * @param cacheMap
     */
    @SdkDeprecated
    public static void entryAuxptyQtyCalc(DynamicObject entry, String entityName, Map<String, String> cacheMap) {
        DynamicObject materialInvInfo = entry.getDynamicObject("material");
        if (materialInvInfo == null) {
            return;
        }
        DynamicObject material = materialInvInfo.getDynamicObject("masterid");
        if (material == null) {
            // An inventory material without a master material aborts the whole calculation instead
            // of skipping the entry.
            throw new KDBizException(CommonUtils.getCodeErrorMessage(new InvBillErrorCode().getERROR_MATERIAL_INV()));
        }
        //辅助属性计量单位
        DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
        // Materials without an auxiliary unit keep whatever second-unit quantity the entry already
        // has.
        if (auxptyUnit == null) {
            return;
        }
        //基本计量单位
        DynamicObject baseUnit = material.getDynamicObject("baseunit");
        //基本数量
        BigDecimal baseqty = entry.getBigDecimal("baseqty");
        DynamicObject billUnit2nd = entry.getDynamicObject("unit2nd");
        if (billUnit2nd == null) {
            return;
        }
        BigDecimal unit2ndRate = BillUnitAndQtytHelper.getUnitRateConv((Long) material.getPkValue(), (Long) billUnit2nd.getPkValue(),
                (Long) baseUnit.getPkValue(), cacheMap);
        // A missing or zero rate would make the division below fail, so the entry is left
        // untouched.
        if (unit2ndRate == null || Constants.ZERO.compareTo(unit2ndRate) == 0) {
            return;
        }
        //换算率有效时,保留十位
        unit2ndRate = unit2ndRate.setScale(10);
        BigDecimal qtyUnit2nd = BigDecimal.ZERO;
        // A null or zero base quantity leaves the result at zero. Example: base 25, rate 10 and
        // unit precision 2 give 2.50, rounded by the mode from the unit's precisionaccount.
        if (baseqty != null && baseqty.compareTo(BigDecimal.ZERO) != 0) {
            //存在基本数量时进行计算
            qtyUnit2nd = baseqty.divide(unit2ndRate, billUnit2nd.getInt("precision"),
                    PrecisionAccountEnum.getEnumByVal(billUnit2nd.getInt("precisionaccount")));
        }
        //设置辅助数量
        entry.set("qtyunit2nd", qtyUnit2nd);
    }
}
