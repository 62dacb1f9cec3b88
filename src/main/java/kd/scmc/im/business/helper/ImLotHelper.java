/*
 * Builds a lookup of lot tracking records keyed by org, inventory-info material id and lot number.
 * It first maps material master ids to the given inventory-info ids through
 * bd_materialinventoryinfo. It then loads im_lotintrack from cache with whichever filters have
 * input, sorted by biztime and then createtime descending, and keeps one record per key.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 批次服务
 *
 */
public class ImLotHelper {

    @SdkDeprecated
    public static Map<String, DynamicObject> getLotIntrackMap(Collection<Object> orgIds,
            Collection<Object> materialIds,
            Collection<String> lotNums) {

        // materialIds are matched against inventory-info ids, not master ids.
        QFilter matFilter = new QFilter("id", "in", materialIds);
        Map<Long, Long> materialBase2InvMap = new HashMap<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ImLotHelper.class.getName(), "bd_materialinventoryinfo",
                "id,masterid", matFilter.toArray(), "");) {
            for (Row row : dataSet) {
                materialBase2InvMap.put(row.getLong("masterid"), row.getLong("id"));
            }
        }

        List<QFilter> filterList = new ArrayList<>(3);
        Map<String, DynamicObject> lotIntrackMap = new HashMap<>(16);

        if (null != orgIds && !orgIds.isEmpty()) {
            filterList.add(new QFilter("org", "in", orgIds));
        }

        if (null != materialIds && !materialIds.isEmpty()) {
            // Filters on the master ids found above; if none of the given ids matched, this key
            // set is empty.
            filterList.add(new QFilter("materialmaster", "in", materialBase2InvMap.keySet()));
        }

        if (null != lotNums && !lotNums.isEmpty()) {
            filterList.add(new QFilter("lotnumber", "in", lotNums));
        }

        // With no criteria at all, an empty map is returned rather than loading every record.
        if (filterList.isEmpty()) {
            return lotIntrackMap;
        }

        // 根据业务时间、创建时间降序排序，排序靠前的，优先使用
        Map<Object, DynamicObject> lotIntracks = BusinessDataServiceHelper.loadFromCache(
                "im_lotintrack",
                "org,materialmaster,lotnumber,producedate,expirydate",
                filterList.toArray(new QFilter[filterList.size()]),
                "biztime desc, createtime desc");
        for (DynamicObject lotIntrack : lotIntracks.values()) {
            Long materialInvId = materialBase2InvMap.get(lotIntrack.getLong("materialmaster.id"));
            // For example, org 1, inventory material 55 and lot "L01" give "1_55_L01"; a master id
            // missing from the map puts "null" in the key.
            String key = lotIntrack.getString("org_id") + "_" + materialInvId + "_" + lotIntrack.getString("lotnumber");
            // 判断是否存在
            if (!lotIntrackMap.containsKey(key)) {
                lotIntrackMap.put(key, lotIntrack);
            }
        }
        return lotIntrackMap;
    }

}
