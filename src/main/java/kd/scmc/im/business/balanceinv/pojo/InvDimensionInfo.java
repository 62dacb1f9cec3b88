/*
 * Reads an inventory dimension definition and keeps, in entry order, the supply bill field named
 * on each entry row.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 库存水位维度：维度对应的平衡利库供应单字段
 */
public class InvDimensionInfo {

    private final List<String> supplyFields = new ArrayList<>();

    public InvDimensionInfo(DynamicObject dimension) {
        for (DynamicObject entry : dimension.getDynamicObjectCollection("entryentity")) {
            supplyFields.add(entry.getString("supplyfield"));
        }
    }

    public List<String> getSupplyFields() {
        return supplyFields;
    }
}
