/*
 * Turns a field mapping configuration into an ordered demand-field to supply-field map, deciding
 * which column is the demand side from the mapping's target bill. From that map it derives the
 * demand and supply field lists and the distinct demand values per field. Both lists follow the
 * map's insertion order, so position i in one pairs with position i in the other.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 供需匹配维度：需求单字段与供应单字段的对应（按配置顺序）
 */
public class MatchDimension {

    /**
     * A demand field listed twice keeps its first position but takes the supply field of its last
     * row.
     */
    private final Map<String, String> demand2SupplyMatchFieldMap = new LinkedHashMap<>();

    public MatchDimension(DynamicObject mappingDimen) {
        // 映射的目标单据为平衡利库需求单时，目标字段为需求字段，否则源字段为需求字段
        String demandField = "sourcebillcol";
        String supplyField = "targetobjcol";
        DynamicObject targetObj = mappingDimen.getDynamicObject("targetobj");
        if (targetObj != null && "balanceinv_demandbill".equals(targetObj.getString("number"))) {
            demandField = "targetobjcol";
            supplyField = "sourcebillcol";
        }
        for (DynamicObject colMap : mappingDimen.getDynamicObjectCollection("colsmap")) {
            demand2SupplyMatchFieldMap.put(colMap.getString(demandField), colMap.getString(supplyField));
        }
    }

    public Map<String, String> getDemand2SupplyMatchFieldMap() {
        return demand2SupplyMatchFieldMap;
    }

    /**
     * Returns a fresh list each call; its positions line up with getSupplyMatchFields.
     */
    public List<String> getDemandMatchFields() {
        return new ArrayList<>(demand2SupplyMatchFieldMap.keySet());
    }

    public List<String> getSupplyMatchFields() {
        return new ArrayList<>(demand2SupplyMatchFieldMap.values());
    }

    /**
     * 需求单各匹配字段的取值（空值除外）
     */
    public Map<String, Set<Object>> getSourceValueMap(DynamicObjectCollection demandBills) {
        Map<String, Set<Object>> sourceValueMap = new HashMap<>();
        for (String field : demand2SupplyMatchFieldMap.keySet()) {
            Set<Object> values = new HashSet<>();
            for (DynamicObject demandBill : demandBills) {
                Object value = demandBill.get(field);
                // Null and empty-string values are skipped, and a field with no usable values
                // still gets an empty set.
                if (value != null && !"".equals(value)) {
                    values.add(value);
                }
            }
            sourceValueMap.put(field, values);
        }
        return sourceValueMap;
    }
}
