/*
 * Reads an internal supply relation's rows into two maps keyed by supplying org: whether its
 * safety stock may supply, and its priority. The first map builds the supplying-org filter and is
 * exposed to callers; the second ranks supply rows, with unlisted orgs at LAST_PRIORITY.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 内部供应关系：可向需求组织供货的供应组织、其优先级，及其安全仓库存是否可供应
 */
public class SupplyRelation {

    private final Map<Long, Boolean> supplyOrg2ProviderMap = new LinkedHashMap<>();

    private final Map<Long, Integer> supplyOrgPriority = new HashMap<>();

    public SupplyRelation(DynamicObject supplyRelation) {
        for (DynamicObject entry : supplyRelation.getDynamicObjectCollection("entryentity")) {
            // A supplying org listed twice keeps its first position but takes the flag and
            // priority of its last row.
            long supplyOrg = entry.getLong("supplyorg");
            supplyOrg2ProviderMap.put(supplyOrg, entry.getBoolean("safeinvsupply"));
            supplyOrgPriority.put(supplyOrg, entry.getInt("priority"));
        }
    }

    /**
     * 供应组织须在关系中；关系未列供应组织时为null
     */
    public QFilter getRelationFilter(String supplyOrgField) {
        if (supplyOrg2ProviderMap.isEmpty()) {
            return null;
        }
        return new QFilter(supplyOrgField, "in", supplyOrg2ProviderMap.keySet());
    }

    public Map<Long, Boolean> getSupplyOrg2ProviderMap() {
        return supplyOrg2ProviderMap;
    }

    public int getSupplyPriority(long supplyOrg) {
        return supplyOrgPriority.getOrDefault(supplyOrg, SupplyPolicy.LAST_PRIORITY);
    }
}
