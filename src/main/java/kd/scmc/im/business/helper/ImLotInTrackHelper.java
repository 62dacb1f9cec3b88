/*
 * Records, for each lot found on inventory bills, its organisation, material, lot number, dates
 * and latest business time in table t_im_lotintrack, inserting new lots and updating known ones.
 * dealLotInTrack filters the bills by type and stock transaction (getBillList, with
 * transFormMaterial and trackByBizType). prepareData turns each qualifying entry into a
 * LotInTrackModel keyed by its dimensions and passes the map to batchUpdate, which cuts it into
 * groups of at most 512. For each group, queryExistData looks the models up by the same dimensions
 * and stores the found fid on them. getSqlParams then splits the models into insert rows (no fid)
 * and update rows (fid found), and storeDB runs both as batches on the scm route.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.scmc.im.consts.AdjustBillConst;
import kd.scmc.im.consts.LotInTrackModel;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @comment:追溯在库批号追踪模块工具类
 */
public class ImLotInTrackHelper {

    /**
     * Column order of the insert statement; each insert row built in getSqlParams holds its eleven
     * values in exactly this order, from fid to fmodifytime.
     */
    private static final String[] insertDBFields = new String[] { "fid", "forgid", "fbiztime", "fmaterialmasterid",
            "flotnumber", "fproducedate", "fexpirydate", "fcreatorid", "fcreatetime", "fmodifierid", "fmodifytime" };
    /**
     * Columns set by the update statement, which is followed by the fid condition; update rows
     * from getSqlParams are ordered fbiztime, modifier, modify time, fid to match.
     */
    private static final String[] updateDBFields = new String[] { "fbiztime", "fmodifierid", "fmodifytime" };
    /**
     * Largest number of models handled per updateTable call, which bounds both the or-groups in
     * the lookup query and the size of each batch.
     */
    private static final int MAX_RECORD_NUM = 512;

    /**
     * 追溯在库批号追踪模块方法
     *
     * @param dataEntities 入库单
     */
    @SdkDeprecated
    public static void dealLotInTrack(DynamicObject[] dataEntities) {
        // Returning early here also keeps getBillList from reading the type of a first bill that
        // is not there.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        Map<String, LotInTrackModel> prepareDatas = prepareData(dataEntities);
        batchUpdate(prepareDatas);
    }

    /**
     * 批量更新在库批号
     *
     * @param prepareDatas
     */
    private static void batchUpdate(Map<String, LotInTrackModel> prepareDatas) {
        // An empty map means no entry carried lot data, so nothing is queried or written.
        if (prepareDatas.isEmpty()) {
            return;
        }

        final int size = prepareDatas.size();
        // Example: 1100 models are sent as groups of 512, 512 and 76, while 511 models go through
        // in one call; exactly 512 fills one group inside the loop and leaves nothing for the
        // final check.
        if (size >= MAX_RECORD_NUM) {
            Map<String, LotInTrackModel> datas = new HashMap<>(MAX_RECORD_NUM);
            for (Map.Entry<String, LotInTrackModel> entry : prepareDatas.entrySet()) {
                datas.put(entry.getKey(), entry.getValue());
                if (datas.size() >= MAX_RECORD_NUM) {
                    updateTable(datas);
                    datas = new HashMap<>(MAX_RECORD_NUM);
                }
            }
            // Flushes the last partial group that remains when the size is not a multiple of 512.
            if (!datas.isEmpty()) {
                updateTable(datas);
            }
        } else {
            updateTable(prepareDatas);
        }
    }

    private static void updateTable(Map<String, LotInTrackModel> prepareDatas) {
        // Must run first: it sets the id on models already in the table, and getSqlParams uses
        // that id to choose between insert and update.
        queryExistData(prepareDatas);
        final int size = prepareDatas.size();
        List<Object[]> updateParams = new ArrayList<>(size);
        List<Object[]> insertParams = new ArrayList<>(size);
        List<Long> lockRecords = getSqlParams(prepareDatas, updateParams, insertParams);

        // Each model lands in exactly one of the two lists, so the insert and update batches never
        // touch the same row.
        storeDB(insertParams, updateParams, lockRecords);

    }

    private static void storeDB(List<Object[]> insertParams, List<Object[]> updateParams, List<Long> lockRecords) {
        if (!insertParams.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("insert into ").append("t_im_lotintrack").append('(');
            insertSql.append(String.join(",", insertDBFields));
            insertSql.append(") VALUES(");
            // One placeholder per insert column, giving VALUES(?,?,...,?) with eleven marks.
            List<String> params = new ArrayList<>(insertDBFields.length);
            for (int i = 0; i < insertDBFields.length; i++) {
                params.add("?");
            }
            insertSql.append(String.join(",", params));
            insertSql.append(')');
            DB.executeBatch(DBRoute.of("scm"), insertSql.toString(), insertParams);
        }

        if (!updateParams.isEmpty()) {
            StringBuilder updateSql = new StringBuilder();
            updateSql.append("update ").append("t_im_lotintrack").append(" set ");
            List<String> updateFileds = new ArrayList<>(updateDBFields.length);
            for (String dbField : updateDBFields) {
                // Produces fbiztime= ?,fmodifierid= ?,fmodifytime= ? and then where fid =?, so
                // each update row must carry four values.
                updateFileds.add(new StringBuffer(dbField).append("= ?").toString());
            }
            updateSql.append(String.join(",", updateFileds));
            updateSql.append(" where fid =?");

            DB.executeBatch(DBRoute.of("scm"), updateSql.toString(), updateParams);

        }

    }

    /**
     * 构建待插入和待更新数据
     *
     * @param prepareDatas
     * @param updateParams
     * @param insertParams
     */
    private static List<Long> getSqlParams(Map<String, LotInTrackModel> prepareDatas, List<Object[]> updateParams,
            List<Object[]> insertParams) {
        List<Long> checkRecords = new ArrayList<>();
        // One timestamp and the current user serve as both creator and modifier for every row
        // written in this group.
        Date now = new Date();
        Long userId = RequestContext.get().getCurrUserId();
        int prepareDatasSize = prepareDatas.size();
        // One id is generated per model, including models that will be updated, so not every
        // generated id is used.
        long[] longIds = DB.genLongIds("t_im_lotintrack", prepareDatasSize);
        for (LotInTrackModel model : prepareDatas.values()) {
            Long id = model.getId();
            if (id == null) {
                // New ids are taken from the end of the array backwards, and the counter only
                // drops for inserts, so it stays inside the array. Example: with 3 models of which
                // 2 are new, longIds[2] and longIds[1] are used.
                Object[] os = { longIds[--prepareDatasSize], model.getOrgId(), model.getBizTime(),
                        model.getMaterial(), model.getLotNumber(), model.getProduceDate(), model.getExpiryDate(),
                        userId, now, userId, now };
                Object[] insertParam = os;
                insertParams.add(insertParam);
            } else {

                Object[] updateParam = new Object[] { model.getBizTime(), userId, now, id };
                updateParams.add(updateParam);
            }
        }
        return checkRecords;
    }

    /**
     * 查询在库批号追踪是否已经存在
     *
     * @param prepareDatas
     */
    private static void queryExistData(Map<String, LotInTrackModel> prepareDatas) {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ");
        // Dimension columns are selected first and in getDbDimensions order, so the loop below can
        // read them back by the same names to rebuild each key.
        String[] keys = LotInTrackModel.getDbDimensions();
        for (String key : keys) {
            sql.append(key).append(',');
        }
        sql.append("fid");
        sql.append(",fbiztime");
        sql.append(" FROM ").append("t_im_lotintrack").append(" where ");
        List<Object> params = new ArrayList<>(prepareDatas.size() * keys.length);
        // batchUpdate only calls this with a non-empty map, so at least one or-group follows the
        // where.
        buildDimensionFilter(prepareDatas, keys, params, sql);
        try (DataSet datas =
                DB.queryDataSet(ImLotInTrackHelper.class.getName(), DBRoute.of("scm"), sql.toString(), params.toArray())) {
        // Each row found is matched to its model by the key rebuilt from the row's dimension
        // values, and its fid is stored on that model. A row whose key matches no model is
        // ignored, and fbiztime is selected but not read here.
        for (Row row : datas) {
            Long id = row.getLong("fid");
            final Object[] values = new Object[keys.length];
            int i = 0;
            for (String dimension : keys) {
                values[i] = row.get(dimension);
                i++;
            }

            String key = LotInTrackModel.getKey(values);
            LotInTrackModel lotInTrackModel = prepareDatas.get(key);
            if (lotInTrackModel != null) {
                lotInTrackModel.setId(id);
            }
        }
        }
    }

    /**
     * 构建过滤条件语句
     *
     * @param prepareDatas
     * @param keys
     * @param params
     * @param filters
     */
    public static void buildDimensionFilter(Map<String, LotInTrackModel> prepareDatas, String[] keys,
            List<Object> params, StringBuilder filters) {
        // Each model adds one parenthesised group of column=? conditions joined by and, and the
        // groups are joined by or. params receives the values in placeholder order. values[i] is
        // paired with keys[i] by position, and a null value is left out, so its group does not
        // restrict that column. Example: keys (a, b) with models (10, L1) and (10, null) give (a=?
        // and b=? ) or (a=? ) with params 10, L1, 10.
        int count = 0;
        for (LotInTrackModel k : prepareDatas.values()) {
            StringBuffer filterSql = new StringBuffer();
            filterSql.append('(');
            Object[] values = k.getDimensions();
            boolean needAnd = false;
            for (int i = 0; i < keys.length; i++) {
                if (values[i] != null) {
                    if (needAnd) {
                        filterSql.append(" and ");
                    }
                    filterSql.append(keys[i]).append("=? ");
                    params.add(values[i]);
                    needAnd = true;

                }
            }
            filterSql.append(')');
            if (count != 0) {
                filters.append(" or ");
            }
            count++;
            filters.append(filterSql);
        }

    }

    /**
     * 根据入库单准备在库批号更新数据
     *
     * @param dataEntities 入库单
     * @return LotInTrackModel 列表
     */
    private static Map<String, LotInTrackModel> prepareData(DynamicObject[] dataEntities) {
        // The map key merges entries with the same lot dimensions across all bills, so each
        // distinct key yields at most one table row.
        Map<String, LotInTrackModel> lotInTrackMap = new HashMap<>(MAX_RECORD_NUM);
        List<DynamicObject> list = getBillList(dataEntities);

        if (list != null && !list.isEmpty()) {
            // 针对每个明细生成一条LotInTrackModel
            for (DynamicObject inBill : list) {
                final String billName = inBill.getDataEntityType().getName();
                // 库存调整单、拆卸单取调整后分录的批号信息
                if ("im_adjustbill".equals(billName)
                        || "im_disassemblebill".equals(billName)) {
                    DynamicObjectCollection entrys = inBill.getDynamicObjectCollection("billentry");
                    for (DynamicObject entry : entrys) {
                        DynamicObjectCollection entitys = entry.getDynamicObjectCollection("afterentity");
                        for (DynamicObject entity : entitys) {
                            DynamicObject materialInvInfo = entity.getDynamicObject("material1");
                            if (null != materialInvInfo
                                    && (materialInvInfo.getBoolean("enablelot") || materialInvInfo.getBoolean("enableshelflifemgr"))) {
                                LotInTrackModel lotInTrackModel = new LotInTrackModel();
                                lotInTrackModel.setOrgId(inBill.getDynamicObject("org").getLong("id"));
                                Date bizTime = inBill.getDate("biztime");
                                lotInTrackModel.setBizTime(bizTime);
                                lotInTrackModel.setMaterial(materialInvInfo.getLong("masterid.id"));
                                lotInTrackModel.setLotNumber(entity.getString("lotnumber1"));
                                lotInTrackModel.setProduceDate(entity.getDate("producedate1"));
                                lotInTrackModel.setExpiryDate(entity.getDate("expirydate1"));
                                String key = lotInTrackModel.getKey();
                                LotInTrackModel oldLotInTrackModel = lotInTrackMap.get(key);
                                if (oldLotInTrackModel == null) {
                                    lotInTrackMap.put(key, lotInTrackModel);
                                } else {
                                    // A repeated key keeps the first model and takes the business
                                    // time of the bill processed last, not the latest time.
                                    // Example: the same key on a bill with time T1 and then on one
                                    // with T2 leaves T2, even when T2 is earlier.
                                    oldLotInTrackModel.setBizTime(bizTime);
                                }
                            }
                        }
                    }
                } else {
                    DynamicObjectCollection entrys = inBill.getDynamicObjectCollection("billentry");
                    for (DynamicObject entry : entrys) {
                        String lotNum = entry.getString("lotnumber");
                        Date proDate = entry.getDate("producedate");
                        Date expDate = entry.getDate("expirydate");
                        // An entry is kept when it has at least one of lot number, production date
                        // or expiry date; entries with none of the three are skipped.
                        if (!StringUtils.isEmpty(lotNum) || proDate != null || expDate != null) {
                            LotInTrackModel lotInTrackModel = new LotInTrackModel();
                            lotInTrackModel.setOrgId(inBill.getDynamicObject("org").getLong("id"));
                            Date bizTime = inBill.getDate("biztime");
                            lotInTrackModel.setBizTime(bizTime);
                            lotInTrackModel.setMaterial(entry.getDynamicObject("material").getLong("masterid.id"));
                            lotInTrackModel.setLotNumber(lotNum);
                            lotInTrackModel.setProduceDate(proDate);
                            lotInTrackModel.setExpiryDate(expDate);
                            String key = lotInTrackModel.getKey();
                            LotInTrackModel oldLotInTrackModel = lotInTrackMap.get(key);
                            if (oldLotInTrackModel == null) {
                                lotInTrackMap.put(key, lotInTrackModel);
                            } else {
                                oldLotInTrackModel.setBizTime(bizTime);
                            }

                        }
                    }
                }

            }

            return lotInTrackMap;

        }

        return lotInTrackMap;
    }

    /**
     * 获取单据明细列表
     *
     * @param dataEntities 单据
     * @return 单据明细列表
     */
    private static List<DynamicObject> getBillList(DynamicObject[] dataEntities) {
        // The first bill's type is used for the whole array, so every bill is treated as that
        // type; dealLotInTrack ensures the array is not empty.
        List<DynamicObject> billList = new ArrayList<>(dataEntities.length);
        String billName = dataEntities[0].getDynamicObjectType().getName();

        //单据上库存事务为不更新时，直接返回空列表
        boolean existInvscheme = MetaDataHelper
                .isExistField(EntityMetadataCache.getDataEntityType(billName), "invscheme");
        //期初初始化单不做此判断
        if (existInvscheme && !billName.equals("im_initbill")) {
            final DynamicObject invscheme = dataEntities[0].getDynamicObject("invscheme");
            Boolean notUpdate = invscheme.getBoolean("isnotupdate");
            if (notUpdate) {
                return billList;
            }
        }

        // Bill types not listed here fall to default and return the empty list, so they are never
        // tracked.
        switch (billName) {
            case "im_purreceivebill":
            case "im_productinbill":
            case "im_purinbill":
            case "im_ospurinbill":
            case "im_otherinbill":
            case "im_transinbill":
            case "im_locationtransfer":
            case "im_assembbill":
            case "im_initbill":
            case "im_disassemblebill":
            case "im_mdc_mftmanuinbill":
            case "im_mdc_omcmplinbill":
                // The listed types pass through as they are; disassembly bills are later read
                // through their afterentity sub-entries in prepareData.
                billList = Arrays.asList(dataEntities);
                break;

            case "im_transdirbill":
                billList = transFormMaterial(dataEntities);
                break;
            // Adjustment bills are kept one by one, and only when their business type is one of
            // the four accepted by trackByBizType. A bill without a business type raises an error
            // for the whole call.
            case "im_adjustbill": {
                int length = dataEntities.length;
                for (int i = 0; i < length; i++) {
                    DynamicObject dataEntitie = dataEntities[i];
                    DynamicObject bizType = dataEntitie.getDynamicObject("biztype");
                    boolean isTrack = trackByBizType(bizType);
                    if (isTrack) {
                        billList.add(dataEntitie);
                    }
                }
                break;
            }
            default:
                break;
        }
        return billList;
    }

    /**
     * 调拨单调拨类型均为B时，用调入批号替换批号，否则返回原单据
     *
     * @return 单据列表
     */
    private static List<DynamicObject> transFormMaterial(DynamicObject[] dataEntities) {
        // Works on clones and copies inlotnumber into lotnumber on their entries, so prepareData
        // reads the incoming lot number as the lot.
        List<DynamicObject> list = new ArrayList<>(dataEntities.length);
        for (final DynamicObject dataEntity : dataEntities) {
            final DynamicObject cloneDataEntity = (DynamicObject) OrmUtils.clone(dataEntity, false, true);
            final String transType = cloneDataEntity.getString("transtype");
            // As soon as one bill's transfer type is not B, the original array is returned and any
            // clones already built are dropped. Example: types [B, A] give both original bills,
            // not the altered clone of the first.
            if (!"B".equals(transType)) {
                return Arrays.asList(dataEntities);
            }
            final DynamicObjectCollection entrys = cloneDataEntity.getDynamicObjectCollection("billentry");
            for (final DynamicObject entry : entrys) {
                entry.set("lotnumber", entry.get("inlotnumber"));
            }
            list.add(cloneDataEntity);
        }
        return list;

    }

    /**
     * 通过业务类型来判断是否需要进行在库批号追踪的处理
     *
     * @param bizType 业务类型
     * @return boolean 是否目标业务类型
     */
    private static boolean trackByBizType(DynamicObject bizType) {
        // A missing business type is raised as a business error rather than treated as not
        // tracked.
        if (Objects.isNull(bizType)) {
            // 业务类型不能为空。
            throw new KDBizException(ResManager.loadKDString("业务类型不能为空。", "ImLotInTrackHelper_0", "scmc-im-business", new Object[0]));
        }
        final Long bizTypeId = bizType.getLong("id");
        // Only these four adjustment business types are tracked; any other id gives false.
        return AdjustBillConst.BIZTYPE_MATERIALADJUST.equals(bizTypeId)
                || AdjustBillConst.BIZTYPE_LOTADJUST.equals(bizTypeId)
                || AdjustBillConst.BIZTYPE_OTHERADJUST.equals(bizTypeId)
                || AdjustBillConst.BIZTYPE_INSPECTADJUST.equals(bizTypeId);
    }

}
