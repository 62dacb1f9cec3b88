/*
 * Allocates a requested base quantity across inventory balance rows joined to lot tracking rows,
 * and produces one entry map for each balance row it consumes on an outbound stock bill.
 * getLotinTracksDataSet builds the lot side, left-joined to the lot master file when asked.
 * getInsertEntryInfo filters balances through buildFilter, inner-joins them to the lots and orders
 * them with a rule from getOrderByRule. One of two allocation loops then walks the rows until the
 * quantity is covered, shaping each used row with putEntryMap or putEntryMapForStandardBill. On
 * one form view the loops share state in the page cache: remainRecordQtyMapJson holds what is left
 * of each balance row and entryUseQtyMapJson holds what each entry took, which the copy, reset,
 * transform and delete helpers back up, restore, re-key and give back.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.consts.InvAccConst;
import kd.scmc.im.consts.MatchingRuleEntryUseQty;
import kd.scmc.im.consts.MatchingRuleRemainRecord;
import kd.scmc.im.consts.TransformBillTplEntryConst;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.scmc.im.extpoint.IInvMatchruleoutExpand;

/**
 * Holds only static members; each method works on its arguments and, where a view is passed, on
 * that view's page cache, so no instance is needed.
 */
@Deprecated
@SdkDeprecated
public class MatchingRuleOutHelper {

    /**
     * Logs the balance filters built for each allocation call.
     */
    private static final Log log = LogFactory.getLog(MatchingRuleOutHelper.class);

    /**
     * Balance fields that putEntryMapForStandardBill renames with an out prefix, so owner becomes
     * outowner, for every form except im_locationtransfer.
     */
    public final static List<String> invList = Arrays.asList(
        "ownertype","owner","keepertype","keeper","invstatus","invtype"
    );

    /**
     * Forms whose entry entity is looked up through TransformBillTplEntryConst.getEntryByBillType,
     * not the fixed billentry, when the table for new entry ids is picked.
     */
    public final static List<String> specialFormId = Arrays.asList(
            "im_assembbill","im_disassemblebill","im_adjustbill"
    );

    /**
     * 获取带批号属性的批号台
     * 
     * @param qFilters 过滤条件
     * @return
     * @deprecated 应使用带参的子类方法
     */
    @SdkDeprecated
    public static DataSet getLotinTracksDataSet(List<QFilter> qFilters) {
        // Delegates with the lot master file off, so the result carries a constant lotid column
        // instead of joined bd_lot data.
        return getLotinTracksDataSet(qFilters, false);
    }

    /**
     * 获取带批号主档属性的批号台
     *
     * @param lotintrackFilters 批号台过滤条件
     * @param isUseLotMF 是否使用批号主档
     * @param lotidFilters 批号属性过滤条件
     * @return 批号台数据集
     */
    @SdkDeprecated
    public static DataSet getLotinTracksDataSet(List<QFilter> lotintrackFilters,boolean isUseLotMF,List<QFilter> lotidFilters) {
        // Selects every field of the lot tracking entity, plus the material's master id as the
        // join key to bd_lot and the raw material id, which getInsertEntryInfo later renames to
        // materialInventoryId.
        MainEntityType dt = EntityMetadataCache.getDataEntityType("im_lotintrack");
        List<String> selectorSet = new ArrayList<String>(dt.getAllFields().keySet());
        selectorSet.add("material.masterid as masterid");
        selectorSet.add("material as materialid");
        DataSet ds = QueryServiceHelper.queryDataSet("MatchingRuleOutHelper", "im_lotintrack", String.join(",", selectorSet),
                lotintrackFilters.toArray(new QFilter[lotintrackFilters.size()]), "");
        if (isUseLotMF){
            // This adds to the caller's list, so the list passed in still holds the masterfiletype
            // filter after the call; the fixed id limits bd_lot to that one master file type.
            lotidFilters.add(new QFilter("masterfiletype","=", Long.valueOf(1401417099242528768L)));
            DataSet lotMainFileDataSet = QueryServiceHelper.queryDataSet(
                    MatchingRuleOutHelper.class.getName(),
                    "bd_lot", "id as lotid,number as mfsnnumber, material as mfmaterialid,createorg as mfinvorg",
                    lotidFilters.toArray(new QFilter[lotidFilters.size()]), "");

            // The left join keeps every lot tracking row, and rows with no master record get null
            // bd_lot columns. Lot number and material master id must both match.
            JoinDataSet tempDataSet = ds.leftJoin(lotMainFileDataSet).on("lotnumber", "mfsnnumber").on("masterid", "mfmaterialid");
            int unqCtrl = LotMainFileHelper.getUnqctrl();
            // When LotMainFileHelper.getUnqctrl() returns 3 or 4, the lot row's org must also
            // equal the master record's createorg before the rows join.
            if (unqCtrl == 3 || unqCtrl == 4) {
                tempDataSet.on("org", "mfinvorg");
            }
            // Output is every lot tracking column followed by lotid, mfsnnumber, mfmaterialid and
            // mfinvorg from bd_lot, so lotid exists for the select in getInsertEntryInfo.
            return tempDataSet.select(ds.getRowMeta().getFieldNames(), lotMainFileDataSet.getRowMeta().getFieldNames()).finish();
        }
        // Adds a lotid column holding the expression 0, so both branches expose a lotid column,
        // which getInsertEntryInfo selects by name.
        ds = ds.addField("0", "lotid");
        return ds;
    }

    /**
     * 获取带批号主档属性的批号台
     * 
     * @param qFilters 过滤条件
     * @param isUseLotMF 是否使用批号主档
     * @return
     */
    public static DataSet getLotinTracksDataSet(List<QFilter> qFilters,boolean isUseLotMF) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType("im_lotintrack");
        List<String> selectorSet = new ArrayList<>(dt.getAllFields().keySet());
        selectorSet.add("material.masterid as masterid");
        selectorSet.add("material as materialid");
        DataSet ds = QueryServiceHelper.queryDataSet("MatchingRuleOutHelper", "im_lotintrack", String.join(",", selectorSet),
                qFilters.toArray(new QFilter[qFilters.size()]), "");
        // Unlike the overload that takes lot filters, bd_lot is filtered here only by the master
        // file type, so every lot of that type is a join candidate.
        if (isUseLotMF){
            DataSet lotMainFileDataSet = QueryServiceHelper.queryDataSet(
                    MatchingRuleOutHelper.class.getName(),
                    "bd_lot", "id as lotid,number as mfsnnumber, material as mfmaterialid,createorg as mfinvorg",
                    new QFilter("masterfiletype","=", Long.valueOf(1401417099242528768L)).toArray(), "");

            JoinDataSet tempDataSet = ds.leftJoin(lotMainFileDataSet).on("lotnumber", "mfsnnumber").on("masterid", "mfmaterialid");
            int unqCtrl =LotMainFileHelper.getUnqctrl();
            if (unqCtrl == 3 || unqCtrl == 4) {
                tempDataSet.on("org", "mfinvorg");
            }
            return tempDataSet.select(ds.getRowMeta().getFieldNames(), lotMainFileDataSet.getRowMeta().getFieldNames()).finish();
        }
        ds = ds.addField("0", "lotid");
        return ds;
    }

    /**
     * 获取行明细信息，以及当前行所到使用情况
     * 
     * @param lotintracks
     * @param qty
     * @param paramsMap
     * @param orderByRule
     * @param standardBill 是否是标准单据
     * @param formId 单据标识
     * @param matchFirstFieldMap 优先匹配的字段
     * @param view 单据视图
     * @deprecated 应使用带参的子类方法
     * @return
     */
    @SdkDeprecated
    public static Map<String, Object> getInsertEntryInfo(DataSet lotintracks, BigDecimal qty, Map<String, Object> paramsMap,
        List<String> orderByRule, boolean standardBill, String formId, Map<String, Object> matchFirstFieldMap, IFormView view) {
        // Delegates with the lot master file off, so the lotid column keeps its own name in the
        // entry maps and is not turned into lot.
        return getInsertEntryInfo(lotintracks, qty, paramsMap,
            orderByRule, standardBill, formId, matchFirstFieldMap, view,false);
    }

    /**
     * 获取行明细信息，以及当前行所到使用情况
     *
     * @param lotintracks
     * @param qty
     * @param paramsMap
     * @param orderByRule
     * @param standardBill 是否是标准单据
     * @param formId 单据标识
     * @param matchFirstFieldMap 优先匹配的字段
     * @param view 单据视图
     * @param isUseLotMF 是否使用批号主档
     * @return
     */
    public static Map<String, Object> getInsertEntryInfo(DataSet lotintracks, BigDecimal qty, Map<String, Object> paramsMap,
                                                         List<String> orderByRule, boolean standardBill, String formId, Map<String, Object> matchFirstFieldMap, IFormView view,boolean isUseLotMF) {

        // 根据paramsMap筛选掉不符合的行
        List<QFilter> qFilterList = buildFilter(paramsMap);
        log.info("MatchingRuleOutHelper---------------qFilterList:" + qFilterList);
        // Balance rows that match every key/value pair of paramsMap; each one supplies avbbqty,
        // the quantity that row can still give.
        DataSet invAccDataSet = InvaccDataSetHelper.getInvAccDataSet(qFilterList);
        // The selector is every field of the balance table plus material name, both available
        // quantities and id, with keycol dropped; it becomes the right-hand column list of the
        // join select.
        MainEntityType dt = EntityMetadataCache.getDataEntityType(InvAccConst.getBalTb());
        List<String> selectorSet = new ArrayList<>(dt.getAllFields().keySet());
        selectorSet.add("material.name");
        selectorSet.add("avbbqty");
        selectorSet.add("avbbtndqty");
        selectorSet.add("id");
        selectorSet.remove("keycol");
        String[] strArray = selectorSet.toArray(new String[selectorSet.size()]);
        // The inner join keeps only lots that have balance rows with the same lot number, produce
        // date and expiry date. The ordering rule then decides which balance row is consumed
        // first; for rule A that is biztime, createtime and lotnumber ascending, all taken from
        // the lot side.
        DataSet result = lotintracks
            .join(invAccDataSet, JoinType.INNER).on("lotnumber", "lotnum").on("producedate", "producedate")
            .on("expirydate", "expirydate")
            .select(new String[] {"materialid as materialInventoryId", "lotnumber", "biztime", "createtime", "lotid"},
                strArray)
            .finish().orderBy(orderByRule.toArray(new String[0]));

        Map<String, Object> entryMap;
        // A non-empty priority map sends the rows through the path that first moves rows matching
        // all its fields to the front; otherwise rows are used in the ordering-rule order.
        if (null != matchFirstFieldMap && !matchFirstFieldMap.isEmpty()) {
            entryMap = getSingleEntryAllInfoMatchListMap(result.copy(), qty, formId, standardBill, matchFirstFieldMap, view, isUseLotMF);
        } else {
            entryMap = getSingleEntryAllInfoListMap(result.copy(), qty, formId, standardBill, view,isUseLotMF);
        }

        return entryMap;
    }

    /*
     * 根据匹配字段key为是否匹配字段打标，返回打标后的结果
     *
     * */
    private static Map<String, Object> getSingleEntryAllInfoMatchListMap(DataSet result, BigDecimal qty, String formId,
        boolean standardBill, Map<String, Object> matchFirstFieldMap, IFormView view,boolean isUseLotMF) {
        // Field names of the joined set drive both the copy of each row and the keys of each entry
        // map.
        String[] strArray = result.getRowMeta().getFieldNames();
        String billentryTableName = "";
        // Without a view no table is picked and the page cache is never read or written. With a
        // view, the alias of the first entry row's type names the table that DB.genLongId draws
        // ids from, so the entry entity must hold at least one row.
        if (null != view) {
            if (specialFormId.contains(formId)) {
                String entryEntity = TransformBillTplEntryConst.getEntryByBillType(formId, false);
                billentryTableName =
                        ((DynamicObject)view.getModel().getEntryEntity(entryEntity).get(0)).getDynamicObjectType().getAlias();
            } else {
                billentryTableName =
                        ((DynamicObject)view.getModel().getEntryEntity("billentry").get(0)).getDynamicObjectType().getAlias();
            }
        }
        // Rows are copied into maps and stably reordered so that matchFirst rows come first,
        // keeping the ordering-rule order within each group.
        List<Map<String, Object>> singleEntryAllInMatchfoList =
            getSingleEntryAllInMatchfoList(result, strArray, matchFirstFieldMap);

        List<Map<String, Object>> singleEntryInfoList = new ArrayList<>(16);
        String materialName = "";
        // Filled from the first used row that has a unit, then kept for all later rows.
        Integer precision = null;
        // Set only when a row has a cached remainder, so it ends with the value from the last such
        // row. That value is true if the cached remainder is zero and the stored balance is not
        // negative.
        Boolean matched = false;
        BigDecimal invAccCounts = BigDecimal.ZERO;
        // Turns false once the requested quantity is covered; the rows after that are still
        // iterated but change nothing.
        Boolean isContinue = true;
        for (Map<String, Object> row : singleEntryAllInMatchfoList) {
            if (isContinue) {
                BigDecimal avbqty = (BigDecimal)row.get("avbbqty");
                Long invaccId = (Long)row.get("id");
                Long entryId = getTbId(billentryTableName);
                if (null != view) {
                    // A cached remainder from earlier matches on this view replaces the stored
                    // balance, so quantity already handed to other entries is not handed out
                    // again; a balance of 5 with 3 taken earlier is cached as 2.
                    BigDecimal remainRecordQty = getRemainQtyByPageCache(view, invaccId);
                    if (null != remainRecordQty) {
                        matched = avbqty.compareTo(BigDecimal.ZERO) >= 0 && remainRecordQty.compareTo(BigDecimal.ZERO) == 0;
                        avbqty = remainRecordQty;
                    }
                }
                BigDecimal remainAvbqty = avbqty;
                // Rows with nothing left to give, zero or less, are skipped and touch neither the
                // counts nor the cache.
                if (BigDecimal.ZERO.compareTo(avbqty) >= 0) {
                    continue;
                }
                // remainqty is what is still needed before this row. With qty 10 and rows of 4, 5
                // and 3, rows one and two give 4 and 5. At row three remainqty is 1 and the counts
                // reach 12, which is above 10, so the row gives only 1 and the loop stops. The
                // returned count is then 12, the sum of the whole rows used, not 10.
                BigDecimal remainqty = qty.subtract(invAccCounts);
                invAccCounts = invAccCounts.add(avbqty);
                if (invAccCounts.compareTo(qty) > 0) {
                    avbqty = remainqty;
                    isContinue = false;
                }
                // An exact hit also stops the loop; the row gives its whole balance and leaves 0.
                if (invAccCounts.compareTo(qty) == 0) {
                    isContinue = false;
                }
                Long unitId = (Long)row.get("unit");
                // Unit precision is read once from bd_measureunits through the cache and returned
                // under precision.
                if (null != unitId && null == precision) {
                    DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(unitId, "bd_measureunits", "precision");
                    precision = (Integer)unit.get("precision");
                }
                // Overwritten on each used row, so the name from the last used row is returned.
                materialName = (String)row.get("material.name");
                Map<String, Object> singleEntryMap;
                // Standard bills get the out-prefixed field names; other bills keep the balance
                // table names.
                if (standardBill) {
                    singleEntryMap = putEntryMapForStandardBill(row, strArray, formId,isUseLotMF);
                } else {
                    singleEntryMap = putEntryMap(row, strArray, isUseLotMF);
                }
                // The amount this row gives, which is smaller than its balance only on the row
                // that stops the loop.
                singleEntryMap.put("qty", avbqty);
                // What stays on the balance row after this entry: 0 unless the row was cut short,
                // as with 3 - 1 = 2 in the example above.
                BigDecimal remainRecordQty = remainAvbqty.subtract(avbqty);
                singleEntryMap.put("invaccId", invaccId);
                singleEntryMap.put("entryId", entryId);
                singleEntryMap.put("remainRecordQty", remainRecordQty);
                if (null != view) {
                    // Records this entry's use and the row's new remainder, so the next allocation
                    // on the same view starts from the reduced amount.
                    updateMatchPageCache(view, entryId, invaccId, avbqty, remainRecordQty);
                }
                singleEntryInfoList.add(singleEntryMap);
            }
        }
        // Result keys: materialName, count (whole balances used), qty (requested), precision (null
        // if no used row had a unit), entryInfo (one map per used row) and matched.
        Map<String, Object> entryMap = new HashMap<>(16);
        entryMap.put("materialName", materialName);
        entryMap.put("count", invAccCounts);
        entryMap.put("qty", qty);
        entryMap.put("precision", precision);
        entryMap.put("entryInfo", singleEntryInfoList);
        entryMap.put("matched", matched);
        return entryMap;
    }

    private static long getTbId(String billentryTableName) {
        // Draws a new id from the id sequence of the given table; it becomes entryId and keys this
        // row's use in entryUseQtyMapJson.
        return DB.genLongId(billentryTableName);
    }

    private static BigDecimal getRemainQtyByPageCache(IFormView view, Long invaccId) {
        // Deserializes the whole remainder record on every call. It returns null when there is no
        // cache yet or the row was never matched, and callers then use the full stored balance.
        String remainRecordQtyMapJson = (String)view.getPageCache().get("remainRecordQtyMapJson");
        if (null != remainRecordQtyMapJson && !remainRecordQtyMapJson.isEmpty()) {
            MatchingRuleRemainRecord remainRecord = (MatchingRuleRemainRecord)SerializationUtils
                .fromJsonString(remainRecordQtyMapJson, MatchingRuleRemainRecord.class);
            return remainRecord.getRemainRecordQtyMap().get(invaccId);
        }
        return null;
    }

    public static void updateMatchPageCache(IFormView view, Long entryId, Long invaccId, BigDecimal useqty,
        BigDecimal remainRecordQty) {
        // Each call rewrites both cache entries as JSON. The entry's use map is replaced, not
        // merged, so one entry id maps to exactly one balance row.
        String entryUseQtyMapJson = (String)view.getPageCache().get("entryUseQtyMapJson");
        MatchingRuleEntryUseQty entryUse;
        if (null != entryUseQtyMapJson && !entryUseQtyMapJson.isEmpty()) {
            entryUse =
                SerializationUtils.fromJsonString(entryUseQtyMapJson, MatchingRuleEntryUseQty.class);
        } else {
            entryUse = new MatchingRuleEntryUseQty();
        }
        Map<Long, BigDecimal> singleUseQtyMap = new HashMap<>(2);
        singleUseQtyMap.put(invaccId, useqty);
        entryUse.getEntryUseQtyMap().put(entryId, singleUseQtyMap);
        view.getPageCache().put("entryUseQtyMapJson", SerializationUtils.toJsonString(entryUse));

        String remainRecordQtyMapJson = (String)view.getPageCache().get("remainRecordQtyMapJson");
        MatchingRuleRemainRecord remainRecord;
        if (null != remainRecordQtyMapJson && !remainRecordQtyMapJson.isEmpty()) {
            remainRecord = SerializationUtils.fromJsonString(remainRecordQtyMapJson, MatchingRuleRemainRecord.class);
        } else {
            remainRecord = new MatchingRuleRemainRecord();
        }
        // The remainder is overwritten, not reduced, because remainRecordQty already equals the
        // balance minus this use.
        remainRecord.getRemainRecordQtyMap().put(invaccId, remainRecordQty);
        view.getPageCache().put("remainRecordQtyMapJson", SerializationUtils.toJsonString(remainRecord));
    }

    private static List<Map<String, Object>> getSingleEntryAllInMatchfoList(DataSet result, String[] strArray,
        Map<String, Object> matchFirstFieldMap) {
        List<Map<String, Object>> singleEntryAllInMatchfoList = new ArrayList<>(16);
        // Copies every column of each row into a map so the rows can be re-sorted in memory by the
        // matchFirst flag.
        for (Row row : result) {
            Map<String, Object> rowMap = new HashMap<>(64);
            for (String field : strArray) {
                Object value = row.get(field);
                rowMap.put(field, value);
            }
            boolean matchFirst = getMatchFirstTag(matchFirstFieldMap, rowMap);
            rowMap.put("matchFirst", matchFirst);
            singleEntryAllInMatchfoList.add(rowMap);
        }
        orderInsertEntryInfoByLotAndDate(singleEntryAllInMatchfoList);
        return singleEntryAllInMatchfoList;
    }

    private static Map<String, Object> getSingleEntryAllInfoListMap(DataSet result, BigDecimal qty, String formId,
        boolean standardBill, IFormView view,boolean isUseLotMF) {

        String[] strArray = result.getRowMeta().getFieldNames();
        String billentryTableName = "";;
        if (null != view) {
            if (specialFormId.contains(formId)) {
                String entryEntity = TransformBillTplEntryConst.getEntryByBillType(formId, false);
                billentryTableName =
                        ((DynamicObject)view.getModel().getEntryEntity(entryEntity).get(0)).getDynamicObjectType().getAlias();
            } else {
                billentryTableName =
                        ((DynamicObject)view.getModel().getEntryEntity("billentry").get(0)).getDynamicObjectType().getAlias();
            }
        }

        List<Map<String, Object>> singleEntryInfoList = new ArrayList<>(16);
        String materialName = "";
        Integer precision = null;
        BigDecimal invAccCounts = BigDecimal.ZERO;
        Boolean isContinue = true;
        Boolean matched = false;
        // Same allocation as getSingleEntryAllInfoMatchListMap, but the rows are read straight
        // from the DataSet in the ordering-rule order with no priority step.
        for (Row row : result) {
            if (isContinue) {
                BigDecimal avbqty = row.getBigDecimal("avbbqty");
                Long invaccId = row.getLong("id");
                Long entryId = getTbId(billentryTableName);
                if (null != view) {
                    BigDecimal remainRecordQty = getRemainQtyByPageCache(view, invaccId);
                    if (null != remainRecordQty) {
                        matched = avbqty.compareTo(BigDecimal.ZERO) >= 0 && remainRecordQty.compareTo(BigDecimal.ZERO) == 0;
                        avbqty = remainRecordQty;
                    }
                }
                BigDecimal remainAvbqty = avbqty;
                if (BigDecimal.ZERO.compareTo(avbqty) >= 0) {
                    continue;
                }
                BigDecimal remainqty = qty.subtract(invAccCounts);
                invAccCounts = invAccCounts.add(avbqty);
                if (invAccCounts.compareTo(qty) > 0) {
                    avbqty = remainqty;
                    isContinue = false;
                }
                if (invAccCounts.compareTo(qty) == 0) {
                    isContinue = false;
                }
                Long unitId = row.getLong("unit");
                if (null != unitId && null == precision) {
                    DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(unitId, "bd_measureunits", "precision");
                    precision = (Integer)unit.get("precision");
                }
                materialName = row.getString("material.name");
                Map<String, Object> singleEntryMap;
                if (standardBill) {
                    singleEntryMap = putEntryMapForStandardBill(row, strArray, formId, isUseLotMF);
                } else {
                    singleEntryMap = putEntryMap(row, strArray, isUseLotMF);
                }
                singleEntryMap.put("qty", avbqty);
                BigDecimal remainRecordQty = remainAvbqty.subtract(avbqty);
                singleEntryMap.put("invaccId", invaccId);
                singleEntryMap.put("entryId", entryId);
                singleEntryMap.put("remainRecordQty", remainRecordQty);
                if (null != view) {
                    updateMatchPageCache(view, entryId, invaccId, avbqty, remainRecordQty);
                }
                singleEntryInfoList.add(singleEntryMap);
            }
        }
        Map<String, Object> entryMap = new HashMap<>(16);
        entryMap.put("materialName", materialName);
        entryMap.put("count", invAccCounts);
        // 单据行上的基本数量
        entryMap.put("qty", qty);
        entryMap.put("precision", precision);
        entryMap.put("entryInfo", singleEntryInfoList);
        entryMap.put("matched", matched);
        return entryMap;
    }

    private static void orderInsertEntryInfoByLotAndDate(List<Map<String, Object>> entryInfoList) {
        // Only the matchFirst flag is compared: true sorts before false and equal flags return 0.
        // Collections.sort is stable, so rows keep their ordering-rule order within each group.
        Collections.sort(entryInfoList, new Comparator<Map>() {
            public int compare(Map o1, Map o2) {
                Boolean o1MatchFirst = (Boolean)o1.get("matchFirst");
                Boolean o2MatchFirst = (Boolean)o2.get("matchFirst");
                if (o1MatchFirst.equals(o2MatchFirst)) {
                    return 0;

                } else {
                    if (o1MatchFirst) {
                        return -1;
                    }
                    return 1;
                }

            }
        });
    }

    /*
     * 判断是否是优先匹配字段
     *
     * @return
     * */
    private static boolean getMatchFirstTag(Map<String, Object> matchFirstFieldMap,
        Map<String, Object> singleEntryMap) {
        // Starts true, so an empty map would match every row; the first field that differs returns
        // false at once.
        boolean tag = true;
        for (Iterator<Map.Entry<String, Object>> it = matchFirstFieldMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Object> entry = it.next();
            String key = entry.getKey();
            // Keys containing date are compared as Date values, so a row without that date never
            // matches. Other keys are compared with equals on the row's value.
            if (key.contains("date")) {
                Date date = (Date)entry.getValue();
                Date mapDate = (Date)singleEntryMap.get(key);
                if (null == mapDate) {
                    return false;
                }
                if (date.compareTo(mapDate) != 0) {
                    return false;
                }
            } else {
                Object value = entry.getValue();
                if (!singleEntryMap.get(key).equals(value)) {
                    return false;
                }
            }
        }
        return tag;
    }

    /*
     * 根据条件构建过滤条件
     *
     * @return
     * */
    public static List<QFilter> buildFilter(Map<String, Object> paramsMap) {
        // One equality filter per entry; null keys are skipped, but null values still become
        // filters.
        List<QFilter> qFilters = new ArrayList<>(16);
        for (Iterator<Map.Entry<String, Object>> it = paramsMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Object> entry = it.next();
            // 空的数据忽略
            if (null == entry.getKey()) {
                continue;
            }
            QFilter filter = new QFilter(entry.getKey(), "=", entry.getValue());
            qFilters.add(filter);
        }
        return qFilters;
    }

    /*
     * 组建单条入库库存分录map
     *
     * @return
     * */
    public static Map<String, Object> putEntryMapForStandardBill(Map<String, Object> row, String[] strArray,
            String formId) {
        // Delegates with the lot master file off, keeping the lotid column under its own name.
        return putEntryMapForStandardBill(row,strArray,formId,false);
    }


    /*
     * 组建单条入库库存分录map
     *
     * @return
     * */
    public static Map<String, Object> putEntryMapForStandardBill(Map<String, Object> row, String[] strArray,
        String formId, boolean isUseLotMF) {
        // The else-if chain makes at most one change per field, and the first match wins. For
        // im_transdirbill, warehouse becomes outwarehouse and owner becomes outowner. For
        // im_locationtransfer, owner keeps its name. For other forms, warehouse keeps its name.
        Map<String, Object> singleEntryMap = new HashMap<>(strArray.length);
        for (String field : strArray) {
            Object value = row.get(field);
            // The join made lotnum equal lotnumber, so whichever of the two columns is written
            // last under lotnumber gives the same value.
            if ("lotnum".equals(field)) {
                field = "lotnumber";
            } else if (field.equals("producedate") || field.equals("expirydate")) {
                // Dates become yyyy-MM-dd strings, so these keys hold text rather than Date, and a
                // null date stays null.
                value = getDateStr((Date)value);
            } else if (invList.contains(field) && !"im_locationtransfer".equals(formId)) {
                field = "out" + field;
            } else if ("warehouse".equals(field) || "location".equals(field)) {
                if ("im_transdirbill".equals(formId)) {
                    field = "out" + field;
                }
            } else if(isUseLotMF &&"lotid".equals(field)) {
                field = "lot";
            }
            singleEntryMap.put(field, value);
        }
        // After the loop, material is set to the joined materialInventoryId, replacing any
        // material value copied from the balance columns, and avbqty2nd takes the value of
        // avbbtndqty.
        Long materialInventoryId = (Long)row.get("materialInventoryId");
        singleEntryMap.put("material", materialInventoryId);
        BigDecimal avbqty2nd = (BigDecimal)row.get("avbbtndqty");
        singleEntryMap.put("avbqty2nd", avbqty2nd);
        return singleEntryMap;
    }

    /*
     * 组建单条入库库存分录map
     *
     * @return
     * */
    public static Map<String, Object> putEntryMapForStandardBill(Row row, String[] strArray, String formId) {
        return putEntryMapForStandardBill(row,strArray,formId,false);
    }

    /*
     * 组建单条入库库存分录map
     *
     * @return
     * */
    public static Map<String, Object> putEntryMapForStandardBill(Row row, String[] strArray, String formId, boolean isUseLotMF) {
        // Same mapping as the Map overload, but the values are read from a DataSet Row.
        Map<String, Object> singleEntryMap = new HashMap<>(strArray.length);
        for (String field : strArray) {
            Object value = row.get(field);
            if ("lotnum".equals(field)) {
                field = "lotnumber";
            } else if (field.equals("producedate") || field.equals("expirydate")) {
                value = getDateStr((Date)value);
            } else if (invList.contains(field) && !"im_locationtransfer".equals(formId)) {
                field = "out" + field;
            } else if ("warehouse".equals(field) || "location".equals(field)) {
                if ("im_transdirbill".equals(formId)) {
                    field = "out" + field;
                }
            } else if (isUseLotMF &&"lotid".equals(field)) {
                field = "lot";
            }
            singleEntryMap.put(field, value);
        }
        Long materialInventoryId = row.getLong("materialInventoryId");
        singleEntryMap.put("material", materialInventoryId);
        BigDecimal avbqty2nd = row.getBigDecimal("avbbtndqty");
        singleEntryMap.put("avbqty2nd", avbqty2nd);
        return singleEntryMap;
    }

    public static Map<String, Object> putEntryMap(Row row, String[] strArray) {
        return putEntryMap(row,strArray,false);
    }

    public static Map<String, Object> putEntryMap(Row row, String[] strArray, boolean isUseLotMF) {
        // Non-standard bills only rename lotnum, format the dates and, with the lot master file,
        // map lotid to lot; owner, keeper and warehouse fields keep the balance names.
        Map<String, Object> singleEntryMap = new HashMap<>(strArray.length);
        for (String field : strArray) {
            Object value = row.get(field);
            if ("lotnum".equals(field)) {
                field = "lotnumber";
            } else if (field.equals("producedate") || field.equals("expirydate")) {
                value = getDateStr((Date)value);
            }  else if (isUseLotMF &&"lotid".equals(field)) {
                field = "lot";
            }
            singleEntryMap.put(field, value);
        }
        Long materialInventoryId = row.getLong("materialInventoryId");
        singleEntryMap.put("material", materialInventoryId);
        BigDecimal avbqty2nd = row.getBigDecimal("avbbtndqty");
        singleEntryMap.put("avbqty2nd", avbqty2nd);
        return singleEntryMap;
    }

    public static Map<String, Object> putEntryMap(Map<String, Object> row, String[] strArray) {
        return putEntryMap(row,strArray,false);
    }

    /*
     * 组建单条入库库存分录map
     *
     * @return
     * */
    public static Map<String, Object> putEntryMap(Map<String, Object> row, String[] strArray, boolean isUseLotMF) {
        // Map-based twin of the Row overload, used by the priority path, whose rows are already
        // maps.
        Map<String, Object> singleEntryMap = new HashMap<>(strArray.length);
        for (String field : strArray) {
            Object value = row.get(field);
            if ("lotnum".equals(field)) {
                field = "lotnumber";
            } else if (field.equals("producedate") || field.equals("expirydate")) {
                value = getDateStr((Date)value);
            } else if (isUseLotMF &&"lotid".equals(field)) {
                field = "lot";
            }
            singleEntryMap.put(field, value);
        }
        Long materialInventoryId = (Long)row.get("materialInventoryId");
        singleEntryMap.put("material", materialInventoryId);
        BigDecimal avbqty2nd = (BigDecimal)row.get("avbbtndqty");
        singleEntryMap.put("avbqty2nd", avbqty2nd);
        return singleEntryMap;
    }

    /*
     * 格式化日期
     *
     * @param date
     * @return
     * */
    public static String getDateStr(Date date) {
        // A null date stays null instead of being formatted.
        if (date == null) {
            return null;
        }
        // A new formatter is built on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared between calls.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        return sd.format(date);
    }

    /**
     * 根据批号优先规则组建排序规则
     * 
     * @param rule 排序规则
     * @return
     */
    @SdkDeprecated
    public static List<String> getOrderByRule(String rule) {
        // The entries are DataSet orderBy terms on the joined columns; an unknown code gives an
        // empty list, and the join order is then kept. rule must not be null, since a switch on a
        // null String throws NullPointerException.
        List<String> orderByRule = new ArrayList<>();
        switch (rule) {
            case "A":// 按批号先进先出
                orderByRule.add("biztime asc");// 入库日期
                orderByRule.add("createtime asc");
                orderByRule.add("lotnumber asc");// 批号
                break;
            case "B":// 按批号后进先出
                orderByRule.add("biztime"+" desc");
                orderByRule.add("createtime desc");
                orderByRule.add("lotnumber"+" desc");
                break;
            case "C":// 按批号顺序
                orderByRule.add("lotnumber asc");
                break;
            case "D":// 按近效期
                orderByRule.add("expirydate asc");
                break;
            default:
                break;
        }
        return orderByRule;
    }

    /**
     * 获取出库规则
     * 
     * @param rule 出库规则字段
     * @return
     */
    @SdkDeprecated
    public static String getOutRule(String rule) {
        // An unknown code returns an empty string; each known code returns a label loaded through
        // ResManager, and rule must not be null for the same reason as in getOrderByRule.
        String outRule = "";
        switch (rule) {
            case "A":// 按批号先进先出
                outRule = ResManager.loadKDString("按批号先进先出", "ImBillEditPlugin_21", "scmc-im-formplugin");
                break;
            case "B":// 按批号后进先出
                outRule = ResManager.loadKDString("按批号后进先出", "ImBillEditPlugin_22", "scmc-im-formplugin");
                break;
            case "C":// 按批号顺序
                outRule = ResManager.loadKDString("按批号顺序", "ImBillEditPlugin_23", "scmc-im-formplugin");
                break;
            case "D":// 按近效期
                outRule = ResManager.loadKDString("按近效期", "ImBillEditPlugin_24", "scmc-im-formplugin");
                break;
        }
        return outRule;
    }

    @SdkDeprecated
    public static void copyMatchInfoPageCache(IFormView view) {
        // Backs up both cache strings under the copy keys so resetMatchInfoPageCache can put them
        // back later.
        String remainRecordQtyMapJson = (String)view.getPageCache().get("remainRecordQtyMapJson");
        view.getPageCache().put("copyRemainRecordQtyMapJson", remainRecordQtyMapJson);
        String entryUseQtyMapJson = (String)view.getPageCache().get("entryUseQtyMapJson");
        view.getPageCache().put("copyEntryUseQtyMapJson", entryUseQtyMapJson);
    }

    /**
     * 从备份的缓存中恢复保存之前的缓存使用情况
     * 
     * @param view 单据信息
     */
    @SdkDeprecated
    public static void resetMatchInfoPageCache(IFormView view) {
        // Copies the backed-up values back as they are, null included, undoing every allocation
        // and deletion made after the backup.
        String copyRemainRecordQtyMapJson = (String)view.getPageCache().get("copyRemainRecordQtyMapJson");
        view.getPageCache().put("remainRecordQtyMapJson", copyRemainRecordQtyMapJson);
        String copyEntryUseQtyMapJson = (String)view.getPageCache().get("copyEntryUseQtyMapJson");
        view.getPageCache().put("entryUseQtyMapJson", copyEntryUseQtyMapJson);
    }

    @SdkDeprecated
    public static void transformCache(Long entryId, Long cacheEntryId, IFormView view) {
        // Moves the use map stored under cacheEntryId to entryId and nothing changes when there is
        // no cache. The remainder record is left alone because only the entry key changes.
        String entryUseQtyMapJson = (String)view.getPageCache().get("entryUseQtyMapJson");
        if (null != entryUseQtyMapJson && !entryUseQtyMapJson.isEmpty()) {
            MatchingRuleEntryUseQty entryUse =
                SerializationUtils.fromJsonString(entryUseQtyMapJson, MatchingRuleEntryUseQty.class);
            Map<Long, Map<Long, BigDecimal>> entryUseQtyMap = entryUse.getEntryUseQtyMap();
            Map<Long, BigDecimal> entryUseQty = entryUse.getEntryUseQtyMap().get(cacheEntryId);
            entryUseQtyMap.put(entryId, entryUseQty);
            entryUseQtyMap.remove(cacheEntryId);
            view.getPageCache().put("entryUseQtyMapJson", SerializationUtils.toJsonString(entryUse));
        }
    }

    /**
     * 删除分录时刷新缓存，保证用量和明细同步
     * 
     * @param index 行号
     * @param view 单据试图
     * @param model 单据模型
     */
    @SdkDeprecated
    public static void deleteMatchInfoPageCache(int index, IFormView view, IDataModel model) {
        String remainRecordQtyMapJson = (String)view.getPageCache().get("remainRecordQtyMapJson");
        String entrysUseQtyMapJson = (String)view.getPageCache().get("entryUseQtyMapJson");
        // The entry entity is afterentity for im_assembbill and billentry otherwise, and index
        // must be a valid row of it.
        String formId = model.getDataEntityType().getName();
        String entryEntity = "billentry";
        if (formId.equals("im_assembbill")) {
            entryEntity = "afterentity";
        }
        if (null != entrysUseQtyMapJson && !entrysUseQtyMapJson.isEmpty()) {
            MatchingRuleEntryUseQty entrysUse =
                SerializationUtils.fromJsonString(entrysUseQtyMapJson, MatchingRuleEntryUseQty.class);
            DynamicObjectCollection entrys = model.getEntryEntity(entryEntity);
            Long entryId = (Long)((DynamicObject)entrys.get(index)).getPkValue();
            // A row whose primary key is 0 gives back nothing and leaves the cache as it is.
            if (!entryId.equals(0L)) {
                Map<Long, BigDecimal> entryUseQtyMap = entrysUse.getEntryUseQtyMap().get(entryId);
                if (null == entryUseQtyMap || entryUseQtyMap.isEmpty()) {
                    return;
                }
                // Takes the first balance row of the entry's use map, which updateMatchPageCache
                // fills with exactly one. Its use goes back to that row's remainder: a remainder
                // of 2 plus a use of 1 gives 3, or the use alone if no remainder was cached.
                Map.Entry<Long, BigDecimal> useQtyEntry = entryUseQtyMap.entrySet().iterator().next();
                Long mapInvaccId = useQtyEntry.getKey();
                BigDecimal useqty = useQtyEntry.getValue();
                if (null != remainRecordQtyMapJson && !remainRecordQtyMapJson.isEmpty()) {
                    MatchingRuleRemainRecord remainRecord = SerializationUtils.fromJsonString(remainRecordQtyMapJson, MatchingRuleRemainRecord.class);
                    BigDecimal remainRecordQty = remainRecord.getRemainRecordQtyMap().get(mapInvaccId);
                    BigDecimal updateQty;
                    if (null == remainRecordQty) {
                        updateQty = useqty;
                    } else {
                        updateQty = useqty.add(remainRecordQty);
                    }
                    remainRecord.getRemainRecordQtyMap().put(mapInvaccId, updateQty);
                    view.getPageCache().put("remainRecordQtyMapJson", SerializationUtils.toJsonString(remainRecord));
                }
                // The entry's usage is removed even when no remainder record exists to take it
                // back.
                entrysUse.getEntryUseQtyMap().remove(entryId);
                view.getPageCache().put("entryUseQtyMapJson", SerializationUtils.toJsonString(entrysUse));

            }
        }
    }

    @SdkDeprecated
    public static void callMatchruleoutExpand(IFormView view, String entrykey, List<Map<String, Object>> returnRows) {
        // Creates a proxy for the extensions registered under the SCMC_IM_INV_MATCHRULEOUT point.
        final PluginProxy<IInvMatchruleoutExpand> pluginProxy =
                PluginProxy.create(IInvMatchruleoutExpand.class, "SCMC_IM_INV_MATCHRULEOUT");
        // Hands the view, entry key and returned rows to handleAfter; the lambda returns null
        // because handleAfter yields no value.
        pluginProxy.callReplace(plugin -> {
            plugin.handleAfter(view, entrykey, returnRows);
            return null;
        });
    }
}
