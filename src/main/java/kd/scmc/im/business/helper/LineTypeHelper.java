/*
 * Picks a default line type for material entries from a bill type. getLineTypeByBizType scans the
 * bill type's line type rows, preferring an enabled default row and otherwise taking the first
 * enabled row. getDefaultLineType asks BillTypeMaterialHelper for the bill type's line type
 * settings and returns the default id only when it is enabled.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scmc.im.business.helper.linetype.BillTypeMaterialHelper;
import kd.scmc.im.business.helper.linetype.LineTypeParam;
import kd.sdk.annotation.SdkDeprecated;

public class LineTypeHelper {

    /**
     * 获取当前可用的物料分录行类型
     *
     * @param bizType 单据类型
     */
    @SdkDeprecated
    public static DynamicObject getLineTypeByBizType(DynamicObject bizType){
        DynamicObjectCollection lineTypeEntry = bizType.getDynamicObjectCollection("linetypeentry");
        DynamicObject defaultLineType = null;
        if(lineTypeEntry != null && lineTypeEntry.size() != 0) {
            //过滤可用状态不为1的行类型
            Iterator<DynamicObject> iterator = lineTypeEntry.iterator();
            while (iterator.hasNext()) {
                DynamicObject lineTypeRow = iterator.next();
                DynamicObject lineType = lineTypeRow.getDynamicObject("linetypeid");
                // Disabled rows are removed from the bill type's own collection as they are met.
                // The scan stops at the first enabled default, so rows after it are neither
                // checked nor removed.
                if (!"1".equals(lineType.get("enable"))) {
                    iterator.remove();
                } else {
                    //1. 默认行类型存在默认的，就默认带出
                    if (lineTypeRow.getBoolean("isdefault")) {
                        defaultLineType = lineType;
                        break;
                    }
                }
            }
            if(defaultLineType != null){
                return defaultLineType;
            }else{
                //2.如果当前不存在默认的，取可用的第一条
                return lineTypeEntry.size() == 0 ? null : lineTypeEntry.get(0).getDynamicObject("linetypeid");
            }
        }
        return null;
    }

    /**
     * 根据单据类型计算行类型
     *
     * @param bizTypeId 单据类型id
     * @return Long 行类型id
     */
    @SdkDeprecated
    public static Long getDefaultLineType(Long bizTypeId) {
        List<Long> bizTypes = new ArrayList<>(2);
        bizTypes.add(bizTypeId);
        // A one-element list is sent. A missing entry for this id, or a default that is not
        // enabled, yields null.
        Map<Long, LineTypeParam> lineTypeByBillType = BillTypeMaterialHelper.getLineTypeByBillType(bizTypes);
        if (lineTypeByBillType.size() != 0) {
            LineTypeParam lineTypeParam = lineTypeByBillType.get(bizTypeId);
            if (lineTypeParam != null) {
                if (lineTypeParam.isDeafaultEnable()) {
                    return lineTypeParam.getDeafaultLineType();
                }
            }
        }
        return null;
    }

}
