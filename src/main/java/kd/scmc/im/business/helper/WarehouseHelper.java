/*
 * Answers warehouse questions for inventory organisations by querying the warehouse setup entity
 * "im_warehousesetup" and the base warehouse entity "bd_warehouse". The setup entity links an org
 * to a warehouse with init, start and enable states, and the base entity supplies location
 * entries. Most methods build QFilter conditions and then take one of two routes: they stream a
 * DataSet of "warehouse.id" values through getWarehouseID, which closes it, or they load setup
 * objects through BusinessDataServiceHelper's cache. Multi-org lookups turn an org-to-warehouse
 * map into one OR filter through getOrgWarehouseFilter. The init and count checks combine isSet,
 * which looks at any org, with isFinishInit, which looks at one given org.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.enums.EnableStatusEnum;
import kd.scmc.im.utils.ArrayUtils;
import kd.scmc.im.utils.CommonUtils;
import kd.scmc.im.utils.DateUtils;
import kd.sdk.annotation.SdkDeprecated;

public class WarehouseHelper {
    /**
     * Query key passed to the DataSet queries here. Its text equals this class's full name, so the
     * location lookups that pass WarehouseHelper.class.getName() use the same key, and
     * getAllInitOrgId appends ".getAllInitOrgId" to it.
     */
    private final static String algoKey = "kd.scmc.im.business.helper.WarehouseHelper";

    /**
     * 获取库存组织下全部期初结束的仓库ID（包括已禁用仓库）
     *
     * @param orgId 库存组织ID
     * @return 仓库ID
     */
    public static Long[] getAllFinishInitWarehouseIDs(Long orgId) {
        // Only org and initstatus "B" are filtered, with no enable condition, so disabled
        // warehouses are included as the Javadoc says; getWarehouseID then drops null or zero IDs
        // and closes the DataSet.
        QFilter qFilter1 = new QFilter("org.id", "=", orgId);
        QFilter qFilter2 = new QFilter("initstatus", "=", "B");

        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "im_warehousesetup", "warehouse.id", new QFilter[]{qFilter1,
                qFilter2}, null);

        return getWarehouseID(dataSet);
    }

    /**
     * Runs one getAllFinishInitWarehouseIDs query per org, so the cost grows with the array
     * length; a repeated org ID just overwrites its own entry with the same result.
     */
    public static Map<Long, Long[]> getAllFinishInitWarehouseIDsByOrgIds(Long[] orgIds) {
        Map<Long, Long[]> getWarehouseIDs = new HashMap<>(orgIds.length);
        for (Long orgId : orgIds) {
            getWarehouseIDs.put(orgId, getAllFinishInitWarehouseIDs(orgId));
        }
        return getWarehouseIDs;
    }

    /**
     * 获取库存组织下期初结束且启用的仓库
     *
     * @param orgIds 期初组织ID
     * @return 仓库ID
     */
    public static List<Long> getAllFinishInitWarehouseIDsByOrgIds(List<Long> orgIds) {
        List<Long> wareHouseIds = new ArrayList<>(16);
        // Unlike the array overload, this issues a single cached load with "in" over all orgs and
        // also requires enable "1". A warehouse finished in two listed orgs appears once per
        // matching setup, so the list can hold duplicates.
        QFilter qFilter = new QFilter("org.id", "in", orgIds).and("initstatus", "=",
                "B").and("enable", "=", "1");
        Map<Object, DynamicObject> whsSetupMap = BusinessDataServiceHelper.loadFromCache("im_warehousesetup",
                "warehouse", new QFilter[]{qFilter});
        // No match returns the empty list rather than null.
        if (whsSetupMap == null || whsSetupMap.isEmpty()) {
            return wareHouseIds;
        }
        for (Map.Entry<Object, DynamicObject> whsSetupEntry : whsSetupMap.entrySet()) {
            DynamicObject whsSetup = whsSetupEntry.getValue();
            DynamicObject warehouse = whsSetup.getDynamicObject("warehouse");
            // A setup with no warehouse reference is skipped instead of adding a null ID.
            if (warehouse == null) {
                continue;
            }
            wareHouseIds.add(warehouse.getLong("id"));
        }
        return wareHouseIds;
    }

    /**
     * 获取库存组织下全部期初结束且启用的仓库ID（按库存组织编码）
     *
     * @param orgNum 库存组织编码
     * @return 仓库ID
     */
    public static Long[] getAllFinishInitWarehouseNum(String orgNum) {
        // Same query as getAllFinishInitWarehouseIDs, but matched on the org number and also
        // requiring enable "1", so disabled setups are left out.
        QFilter qFilter1 = new QFilter("org.number", "=", orgNum);
        QFilter qFilter2 = new QFilter("initstatus", "=", "B");
        QFilter qFilter3 = new QFilter("enable", "=", "1");

        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "im_warehousesetup", "warehouse.id", new QFilter[]{qFilter1,
                qFilter2, qFilter3}, null);

        return getWarehouseID(dataSet);
    }


    /**
     * With isConsiderStatus false, every setup of the org is returned regardless of initstatus or
     * enable.
     */
    public static Long[] getWarehouseIDsByOrg(Long orgID, boolean isConsiderStatus) {
        // 考虑期初状态
        if (isConsiderStatus) {
            return WarehouseHelper.getAllFinishInitWarehouseIDs(orgID);
        }
        QFilter qFilter = new QFilter("org.id", "=", orgID);
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "im_warehousesetup", "warehouse.id", new QFilter[]{qFilter}, null);
        return getWarehouseID(dataSet);
    }

    @SdkDeprecated
    public static Long[] getAllUnFinishInitWarehouseIDs(Long orgID) {
        // Matches setups of the org with initstatus "A" and startstatus "B"; the two extra
        // conditions are joined onto orgf, which is the only filter passed to the query.
        QFilter orgf = new QFilter("org", "=", orgID);
        orgf.and(new QFilter("initstatus", "=", "A"));
        orgf.and(new QFilter("startstatus", "=", "B"));
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "im_warehousesetup", "warehouse.id", new QFilter[]{orgf},
                null);
        return getWarehouseID(dataSet);

    }

    /**
     * 获取库存组织下全部未期初结束的仓库（编码）
     *
     * @param orgNum 库存组织编码
     */
    public static Long[] getAllUnFinishInitWarehouseNum(String orgNum) {
        // Number-based counterpart of getAllUnFinishInitWarehouseIDs, with the same initstatus "A"
        // and startstatus "B" conditions.
        QFilter orgf = new QFilter("org.number", "=", orgNum);
        orgf.and(new QFilter("initstatus", "=", "A"));
        orgf.and(new QFilter("startstatus", "=", "B"));
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "im_warehousesetup", "warehouse.id", new QFilter[]{orgf},
                null);
        return getWarehouseID(dataSet);

    }

    /**
     * 判断库存组织下某仓库是否已经期初结束
     *
     * @param orgID       库存组织
     * @param warehouseID 仓库ID
     * @return 是，否
     */
    public static boolean isFinishInit(Long orgID, Long warehouseID) {
        // Requires a setup in this exact org with initstatus "B". Unlike isSet, the enable flag is
        // not checked here, so a disabled but finished setup still yields true.
        QFilter qFilter1 = new QFilter("warehouse.id", "=", warehouseID);
        QFilter qFilter2 = new QFilter("initstatus", "=", "B");
        QFilter orgf = new QFilter("org.id", "=", orgID);
        // 加载仓库设置业务数据
        DynamicObject whSet = BusinessDataServiceHelper.loadSingleFromCache("im_warehousesetup", new QFilter[]{qFilter1,
                qFilter2, orgf});

        return !CommonUtils.isNull(whSet);
    }

    /**
     * 按是否期初结束筛选仓库
     *
     * @param orgID      库存组织
     * @param isFinished true 返回已期初结束的仓库，false 返回未期初结束的仓库
     */
    public static ArrayList<DynamicObject> isFinishInit(Long orgID, ArrayList<DynamicObject> warehouses, boolean isFinished) {

        // A warehouse list that CommonUtils.isNull rejects yields null, not an empty list.
        if (CommonUtils.isNull(warehouses)) {
            return null;
        }
        // The IDs are read from each warehouse's "id" property so that one "in" query covers all
        // of them.
        Object[] warehouseIDs = new Object[warehouses.size()];
        for (int i = 0; i < warehouses.size(); i++) {
            warehouseIDs[i] = warehouses.get(i).get("id");
        }

        QFilter qFilter1 = new QFilter("warehouse.id", "in", warehouseIDs);
        // 初始化状态为完成
        QFilter qFilter2 = new QFilter("initstatus", "=", "B");

        QFilter orgf = new QFilter("org.id", "=", orgID);
        Map<Object, DynamicObject> whSets = BusinessDataServiceHelper.loadFromCache("im_warehousesetup",
                "warehouse", new QFilter[]{qFilter1, qFilter2, orgf});

        // For isFinished true, the returned objects are the warehouse references loaded from the
        // setups, not the caller's list elements, and null is returned when nothing matched.
        if (isFinished) {
            if (CommonUtils.isNull(whSets)) {
                return null;
            }

            ArrayList<DynamicObject> finished = new ArrayList<>();
            for (DynamicObject whSet : whSets.values()) {
                finished.add(whSet.getDynamicObject("warehouse"));

            }
            return finished;
        } else {
            ArrayList<DynamicObject> unfinished = new ArrayList<>();
            Collection<DynamicObject> whSetCol = whSets.values();
            if (CommonUtils.isNull(whSetCol)) {
                return warehouses;
            }
            // Keeps each input warehouse whose primary key matches no finished setup's warehouse.
            // For inputs 1, 2 and 3 with a finished setup only for 2, the result is 1 and 3 in
            // input order.
            for (DynamicObject wh : warehouses) {
                boolean isExist = false;
                Object whId = wh.getPkValue();
                for (DynamicObject whSet : whSetCol) {
                    if (whId.equals(whSet.getDynamicObject("warehouse").getPkValue())) {
                        isExist = true;
                    }
                }

                if (!isExist) {
                    unfinished.add(wh);
                }
            }
            return unfinished;
        }
    }

    /**
     * 获取库存组织下没有期初结束的仓库
     *
     * @param orgWarehouseMap 库存组织下和仓库
     */
    public static Map<Object, DynamicObject> getAllUnInitWarehouse(HashMap<Long, Set<Long>> orgWarehouseMap) {
        Map<Object, DynamicObject> result = new HashMap<>();
        if (CommonUtils.isNull(orgWarehouseMap)) {
            return result;
        }
        // The filter pairs each org only with its own warehouses. Initstatus is selected but not
        // filtered, so the map holds the setups of those pairs in whatever init state they are.
        QFilter filter = buildUnInitFilter(orgWarehouseMap);
        String selects = "org," + "warehouse" + "," + "initstatus";
        result = BusinessDataServiceHelper.loadFromCache("im_warehousesetup", selects, new QFilter[]{filter});
        return result;
    }

    /**
     * 获取所有的有效仓库
     *
     * @param orgNum 库存组织
     */
    public static List<Long> getAllWarehouse(String orgNum) {
        List<Long> result = new ArrayList<>();
        // An org number that CommonUtils.isNull rejects returns an empty list without querying.
        if (CommonUtils.isNull(orgNum)) {
            return result;
        }
        QFilter orgf = new QFilter("org.number", "=", orgNum);
        orgf.and(new QFilter("startstatus", "=", "B"));
        String selects = "warehouse.id";
        Map<Object, DynamicObject> warehouseDycs = BusinessDataServiceHelper.loadFromCache(
                "im_warehousesetup", selects, new QFilter[]{orgf});
        // The setups' "warehouse.id" values become keys of the map that
        // ArrayUtils.getDynamicObjectMap builds, and those keys form the result list.
        Map<Object, DynamicObject> warehouseMap = ArrayUtils.getDynamicObjectMap(selects, warehouseDycs.values().toArray(new DynamicObject[0]));
        result = new ArrayList(warehouseMap.keySet());

        return result;
    }

    /**
     * 获取所有的有效仓库
     *
     * @param orgIds 库存组织
     */
    @SdkDeprecated
    public static List<Long> getAllWarehouse(List<Object> orgIds) {
        List<Long> result = new ArrayList<>();
        if (CommonUtils.isNull(orgIds)) {
            return result;
        }
        // Unlike the String overload, this reads a DataSet over an "in" of org IDs and adds every
        // row's "warehouse.id", so a warehouse set up in several listed orgs appears once per org.
        QFilter orgf = new QFilter("org", "in", orgIds.toArray());
        orgf.and(new QFilter("startstatus", "=", "B"));
        String selects = "warehouse.id";
        DataSet whSetUpData = QueryServiceHelper.queryDataSet(algoKey, "im_warehousesetup", selects,
                new QFilter[]{orgf}, null);

        // The try block closes the DataSet when reading ends or fails.
        try (DataSet whSetupDataNew = whSetUpData;) {
            while (whSetUpData.hasNext()) {
                Row next = whSetUpData.next();
                result.add(next.getLong(selects));
            }
        }

        return result;
    }

    /**
     * 获取库存组织下仓库启用的时间
     *
     * @param orgWarehouseMap 库存组织下和仓库
     */
    public static Map<String, Date> getOrgWarehouseSetupTime(Map<Long, Set<Long>> orgWarehouseMap) {
        if (CommonUtils.isNull(orgWarehouseMap)) {
            return new HashMap<>();
        }
        QFilter filter = getOrgWarehouseFilter(orgWarehouseMap);
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "im_warehousesetup",
                "warehouse.id,org.id," + "startdate" + "," + "createtime", new QFilter[]{filter},
                null);
        Map<String, Date> result = new HashMap<>(64);
        try (DataSet setupTimeData = dataSet) {
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            Long whId = next.getLong("warehouse.id");
            Long orgId = next.getLong("org.id");
            // The key is "orgId,warehouseId"; for org 100 and warehouse 200 the key is "100,200".
            StringBuilder sb = new StringBuilder();
            sb.append(orgId).append(',').append(whId);
            Date startupDate = next.getDate("startdate");
            // When startdate is empty, the create time passed through DateUtils.getDate stands in.
            // A repeated org and warehouse row overwrites the earlier value under the same key.
            startupDate = (startupDate == null ? DateUtils.getDate(next.getDate("createtime")) : startupDate);
            result.put(sb.toString(), startupDate);
        }
        }
        return result;
    }

    /**
     * 获取仓库设置业务对象列表
     *
     * @param orgWarehouseMap 库存组织及仓库
     */
    @SdkDeprecated
    public static List<DynamicObject> getOrgWarehouseSetupTimeDyc(Map<Long, Set<Long>> orgWarehouseMap) {
        List<DynamicObject> result = new ArrayList<>();
        if (CommonUtils.isNull(orgWarehouseMap)) {
            return result;
        }
        // Covers the same org and warehouse pairs as getOrgWarehouseSetupTime, but returns whole
        // cached setup objects with org, warehouse, startdate and createtime.
        QFilter filter = getOrgWarehouseFilter(orgWarehouseMap);
        List<String> properties = Arrays.asList("org", "warehouse", "startdate",
                "createtime");
        String selects = StringUtils.join(properties.toArray(), ",");
        Map<Object, DynamicObject> wareHouseSetupDycMap = BusinessDataServiceHelper.loadFromCache(
                "im_warehousesetup", selects, new QFilter[]{filter});
        result = wareHouseSetupDycMap.values().stream().collect(Collectors.toList());
        return result;

    }

    /**
     * 获取轻量化的组织仓库集合
     */
    public static List<DynamicObject> getOrgWarehouseSetupPlainObjectCollection(Map<Long, Set<Long>> orgWarehouseMap) {
        List<DynamicObject> result = new ArrayList<>();
        // An empty or missing map, as judged by CommonUtils.mapIsEmpty, returns an empty list
        // without querying.
        if (CommonUtils.mapIsEmpty(orgWarehouseMap)) {
            return result;
        }
        QFilter filter = getOrgWarehouseFilter(orgWarehouseMap);
        List<String> properties = Arrays.asList("org", "warehouse",
                "startdate", "createtime", "warehouse.name");
        String selects = StringUtils.join(properties.toArray(), ",");
        // QueryServiceHelper.query returns plain rows rather than cached entity objects, and
        // "warehouse.name" is selected alongside the references.
        DynamicObjectCollection warehouseSetUpCol = QueryServiceHelper.query("im_warehousesetup", selects,
                new QFilter[]{filter});
        result = warehouseSetUpCol.stream().collect(Collectors.toList());
        return result;
    }

    /**
     * 获取指定启用状态的库存组织仓库设置
     *
     * @param setupStatus 启用状态
     * @param filter      组织仓库划分子集的过滤条件
     */
    public static DynamicObject[] getSetupOrgWarehouse(String setupStatus, QFilter filter) {
        QFilter unSetupF = new QFilter("startstatus", "=", setupStatus);
        // A null filter leaves only the startstatus condition, so every setup in that state across
        // all orgs is loaded.
        unSetupF = filter == null ? unSetupF : unSetupF.and(filter);
        String selects = "startstatus" + ','
                + "startdate" + ','
                + "warehouse" + ','
                + "lastclosedate";
        Map<Object, DynamicObject> resultFromCache = BusinessDataServiceHelper.loadFromCache(
                "im_warehousesetup", selects,
                unSetupF.toArray());
        return resultFromCache.values().toArray(new DynamicObject[0]);

    }

    /**
     * 是否能期初/盘点
     *
     * @param warehouseID 仓库ID
     * @return 能 不能
     */
    public static boolean isCan4Init(Long orgId, Long warehouseID) {
        // Init is allowed only when an enabled setup exists and the warehouse has not finished
        // init in orgId, because isInv false must equal isFinishInit's result.
        return isCan4InitOrInv(orgId, warehouseID, false);
    }

    /**
     * Returns true when an enabled setup exists for the warehouse in any org, and the warehouse
     * has finished init (initstatus "B") in orgId for a count, or not yet for an init.
     */
    private static boolean isCan4InitOrInv(Long orgId, Long warehouseID, boolean isInv) {
        // Example: an enabled setup exists and init is finished in orgId, so isFinishInit is true.
        // The count case passes true and returns true, while the init case passes false and
        // returns false. With no enabled setup, both return false.
        if (WarehouseHelper.isSet(warehouseID) && WarehouseHelper.isFinishInit(orgId, warehouseID) == isInv) {
            return true;
        }
        return false;
    }

    /**
     * 是否能期初/盘点
     *
     * @param warehouseID 仓库ID
     * @return 能 不能
     */
    public static boolean isCan4Inv(Long orgId, Long warehouseID) {
        // A count is allowed only once the warehouse has finished init in orgId and has an enabled
        // setup in some org.
        return isCan4InitOrInv(orgId, warehouseID, true);
    }

    /**
     * 是否存在仓库设置
     */
    public static boolean isExistWarehouseSet(Long warehouseID) {
        // Checks for an enabled setup of this warehouse in any org, not in one specific org.
        return isSet(warehouseID);
    }

    @SdkDeprecated
    public static Long[] getAllWarehouseIDs(Long orgID) {
        // Wraps the single org in a list for the List overload, so the IDs come from that org's
        // startstatus "B" setups.
        return getAllWarehouse(Collections.<Object>singletonList(orgID)).toArray(new Long[]{});
    }

    public static Long[] getAllWarehouseIDsNum(String orgNum) {
        // Converts the String overload's list, so the result is built from that org's startstatus
        // "B" setups.
        return getAllWarehouse(orgNum).toArray(new Long[]{});
    }


    /**
     * 查询关联的仓库设置
     */
    public static Map<Long, DynamicObject> getAllWarehouseSetup(Long orgId, DynamicObjectCollection dtCol, String warehouseKey) {
        // Warehouse IDs from the rows are collected in a set so that repeated warehouses are
        // queried once; rows without a warehouse under warehouseKey are skipped.
        Set<Long> whIds = new HashSet<>();
        for (DynamicObject dymCol : dtCol) {
            DynamicObject wh = dymCol.getDynamicObject(warehouseKey);
            if (wh == null) {
                continue;
            }
            Long whId = (Long) wh.getPkValue();
            whIds.add(whId);
        }

        QFilter filter = new QFilter("org.id", "=", orgId);
        filter.and(new QFilter("warehouse.id", "in", whIds));

        Map<Object, DynamicObject> setUps = BusinessDataServiceHelper.loadFromCache("im_warehousesetup",
                "operatoruser, materialgrpnumber, materialnumber, materialmasterid,warehouse", new QFilter[]{filter});
        // The result is keyed by warehouse ID; if several setups share a warehouse, the last one
        // iterated wins.
        Map<Long, DynamicObject> map = new HashMap<>(setUps.size());
        for (DynamicObject setupDym : setUps.values()) {
            DynamicObject warehouse = setupDym.getDynamicObject("warehouse");
            Long whId = (Long) warehouse.getPkValue();
            map.put(whId, setupDym);
        }
        return map;
    }

    /**
     * 查询关联的仓库设置
     */
    public static Map<Long, DynamicObject> getAllWarehouseSetup(Long orgId, DynamicObjectCollection dtCol,
                                                                String warehouseKey, String formId) {
        // Same as the three-argument version, but for the three listed form IDs it also gathers
        // the "warehouse1" of each row's "afterentity" entries, so setups for both warehouses load
        // in one query.
        Set<Long> whIds = new HashSet<>();
        for (DynamicObject dymCol : dtCol) {
            DynamicObject wh = dymCol.getDynamicObject(warehouseKey);
            if (wh == null) {
                continue;
            }
            Long whId = (Long) wh.getPkValue();
            whIds.add(whId);
            // 后仓
            if ("im_disassemblebill".equals(formId)
                    || "im_assembbill".equals(formId)
                    || "im_adjustbill".equals(formId)) {
                DynamicObjectCollection afterEntries = dymCol.getDynamicObjectCollection("afterentity");
                for (DynamicObject afterEntry : afterEntries) {
                    DynamicObject afterWarehouse = afterEntry.getDynamicObject("warehouse1");
                    if (afterWarehouse == null) {
                        continue;
                    }
                    whIds.add((Long) afterWarehouse.getPkValue());
                }
            }
        }

        QFilter filter = new QFilter("org.id", "=", orgId);
        filter.and(new QFilter("warehouse.id", "in", whIds));

        Map<Object, DynamicObject> setUps = BusinessDataServiceHelper.loadFromCache("im_warehousesetup",
                "operatoruser, materialgrpnumber, materialnumber, materialmasterid,warehouse", new QFilter[]{filter});
        Map<Long, DynamicObject> map = new HashMap<>(setUps.size());
        for (DynamicObject setupDym : setUps.values()) {
            DynamicObject warehouse = setupDym.getDynamicObject("warehouse");
            Long whId = (Long) warehouse.getPkValue();
            map.put(whId, setupDym);
        }
        return map;
    }

    /**
     * 组织仓库创建查询条件数组，相同组织的仓库将in，不同组织之间为or关系
     */
    private static QFilter getOrgWarehouseFilter(Map<Long, Set<Long>> orgWarehouseMap) {
        // Example: {1:{10,11}, 2:{20}} yields (warehouse.id in (10,11) and org.id = 1) or
        // (warehouse.id in (20) and org.id = 2). An empty map leaves the filter null.
        QFilter orgWarehouseFilters = null;
        for (Map.Entry<Long, Set<Long>> entry : orgWarehouseMap.entrySet()) {
            QFilter orgf = new QFilter("org.id", "=", entry.getKey());
            QFilter orgWarehousef = new QFilter("warehouse.id", "in", entry.getValue().toArray());
            orgWarehousef.and(orgf);
            orgWarehouseFilters = (orgWarehouseFilters == null ? orgWarehousef : orgWarehouseFilters.or(orgWarehousef));
        }
        return orgWarehouseFilters;
    }

    /**
     * 获取查询所有组织仓库信息的过滤条件
     */
    private static QFilter buildUnInitFilter(Map<Long, Set<Long>> orgWarehouseMap) {
        // Returns getOrgWarehouseFilter's result unchanged, including null for an empty map.
        QFilter orgWarehouseFilters = getOrgWarehouseFilter(orgWarehouseMap);
        return (orgWarehouseFilters == null ? null : orgWarehouseFilters);
    }

    /**
     * 该仓库是否已设置
     *
     * @param warehouseID 仓库ID
     * @return 已设置 未设置
     */
    private static boolean isSet(Long warehouseID) {

        // Any org matches; only the warehouse and the enable status are checked.
        QFilter qFilter1 = new QFilter("warehouse.id", "=", warehouseID);
        QFilter qFilter2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        DynamicObject whSet = BusinessDataServiceHelper.loadSingleFromCache("im_warehousesetup", new QFilter[]{qFilter1,
                qFilter2});
        if (CommonUtils.isNull(whSet)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Consumes and closes the given DataSet, so callers must not read it again. Rows with a null
     * or zero "warehouse.id" are dropped, and duplicates are kept.
     */
    private static Long[] getWarehouseID(DataSet whsSetup) {

        List<Long> warehouseIDs = new ArrayList<>(16);
        try (DataSet whsSetupData = whsSetup) {
        while (whsSetup.hasNext()) {
            Row next = whsSetup.next();
            Long whId = next.getLong("warehouse.id");
            if (whId == null || whId == 0) {
                continue;
            }
            warehouseIDs.add(whId);
        }
        }
        return warehouseIDs.toArray(new Long[]{});
    }

    /**
     * 获取包含期初的库存组织（因为库存组织下可以有多个仓库开启期初，所以这里需要去重）
     */
    public static Set<Long> getAllInitOrgId() {
        // Raw SQL on the "scm" route. GROUP BY already yields one row per org, and the HashSet
        // keeps the result distinct as well.
        String insStartSql = " SELECT FORGID FROM T_IM_WAREHOUSESETUP WHERE FINITSTATUS = 'B' GROUP BY FORGID ";
        Set<Long> invstartOrgIds = new HashSet<>(16);
        DataSet insStartData = DB.queryDataSet(algoKey
                + ".getAllInitOrgId", new DBRoute("scm"), insStartSql);
        try (DataSet inveStartData = insStartData) {
            for (Row invStart : inveStartData) {
                invstartOrgIds.add(invStart.getLong("FORGID"));
            }
        }
        return invstartOrgIds;
    }

    public static QFilter buildLocationQFilter(DynamicObject warehouse) {
        // A null warehouse returns null, not an empty filter.
        if (null == warehouse) {
            return null;
        }

        List<Long> locationIds = getLocationIds(warehouse.getPkValue());

        // The filter matches records whose id is among the warehouse's location IDs.
        return new QFilter("id", "in", locationIds);
    }

    /**
     * 根据仓库，获取不同仓库下的库位
     */
    public static List<Long> getLocationIds(Object whId) {
        List<Long> locationIds = new ArrayList<>(2);
        // Each entry row of the warehouse yields one location ID, kept in row order.
        QFilter qFilter = new QFilter("id", "=", whId);
        DataSet dataSet = QueryServiceHelper.queryDataSet(WarehouseHelper.class.getName(),
                "bd_warehouse",
                "entryentity.location location",
                qFilter.toArray(), null);
        try (DataSet dataset = dataSet) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long locationId = row.getLong("location");
                locationIds.add(locationId);

            }
        }

        return locationIds;
    }


    /**
     * 根据库位，获取对应仓库
     */
    public static Set<Long> getWarehouseIds(Object locationId) {
        Set<Long> warehouseIds = new HashSet<>(16);
        // Reverse lookup: every warehouse with any entry pointing at the location is returned, so
        // a location shared by several warehouses yields all of them.
        QFilter qFilter = new QFilter("entryentity.location", "=", locationId);
        DataSet dataSet = QueryServiceHelper.queryDataSet(WarehouseHelper.class.getName(),
                "bd_warehouse",
                "id",
                qFilter.toArray(), null);
        try (DataSet dataset = dataSet) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long id = row.getLong("id");
                warehouseIds.add(id);
            }
        }

        return warehouseIds;
    }


    /**
     * 根据仓库，获取库位数据
     */
    public static Map<Object, List<Long>> getWarehouseAndLocationIds(Set<Object> warehousePkvalues) {
        // Rows are grouped by the raw "id" value. For example, warehouse 5 with locations 7 and 8
        // maps to [7, 8], and a warehouse that matches no row gets no key.
        Map<Object, List<Long>> warehouseAndLocationIds = new HashMap<>(warehousePkvalues.size());
        QFilter qFilter = new QFilter("id", "in", warehousePkvalues);
        DataSet dataSet = QueryServiceHelper.queryDataSet(WarehouseHelper.class.getName(),
                "bd_warehouse", "id,entryentity.location location",
                qFilter.toArray(), null);
        try (DataSet dataset = dataSet) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                List<Long> locationIds = warehouseAndLocationIds.computeIfAbsent(row.get("id"),
                        fun -> new ArrayList<>());
                Long locationId = row.getLong("location");
                locationIds.add(locationId);
            }
        }

        return warehouseAndLocationIds;
    }

    /**
     * 库位是否存在于仓库中
     */
    public static final boolean containLocationInWarehouse(Long warehouseId, Long locationId) {
        // Both conditions sit on one filter, so the result is true only when that warehouse has an
        // entry holding that location.
        QFilter qFilter = new QFilter("id", "=", warehouseId);
        qFilter.and("entryentity.location", "=", locationId);
        return QueryServiceHelper.exists("bd_warehouse", qFilter.toArray());
    }
}
