/*
 * Switches lot-number and shelf-life management on or off for materials partway through their use,
 * working from a form's material entries and stock-balance entries. doTask first writes the new
 * flags into material inventory info records. It then turns the affected real-balance stock rows
 * into argument maps for a bill transfer service that creates adjustment bills, and finally saves
 * or updates a modify-record log. Progress and a JSON result go into the page cache under the page
 * id. If bill creation fails, the material records are reverted, on the cancel path from snapshots
 * taken before they were changed; those snapshots and the changed stock ids live in instance
 * fields shared across the steps of one run.
 */
package kd.scmc.im.business.helper.midwaylot;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.adjustbill.factory.BillTransferFactory;
import kd.scmc.im.business.adjustbill.service.IBillTransfer;
import kd.scmc.im.entity.MidwayOpenLotResultModel;

/**
 * 批号、保质期变更
 */
public class MidwayOpenLotTask implements Runnable {
    private static final Log logger = LogFactory.getLog(MidwayOpenLotTask.class);
    /** 启用批号 */
    private static final String MODE_OPENLOT = "openlot";
    /** 取消启用批号 */
    private static final String MODE_UNOPENLOT = "unopenlot";
    /** 基础数据业务主键(FormID) */
    private static final Map<String, String> BASEDATA_ENTITY_MAP = new LinkedHashMap<>();

    static {
        // Maps base-data field keys to the form ids of their entities; the LinkedHashMap keeps
        // insertion order.
        BASEDATA_ENTITY_MAP.put("org", "bos_org");
        BASEDATA_ENTITY_MAP.put("material", "bd_material");
        BASEDATA_ENTITY_MAP.put("warehouse", "bd_warehouse");
        BASEDATA_ENTITY_MAP.put("location", "bd_location");
        BASEDATA_ENTITY_MAP.put("invstatus", "bd_invstatus");
        BASEDATA_ENTITY_MAP.put("invtype", "bd_invtype");
        BASEDATA_ENTITY_MAP.put("project", "bd_project");
        BASEDATA_ENTITY_MAP.put("baseunit", "bd_measureunits");
        BASEDATA_ENTITY_MAP.put("unit", "bd_measureunits");
        BASEDATA_ENTITY_MAP.put("unit2nd", "bd_measureunits");
        BASEDATA_ENTITY_MAP.put("tracknumber", "bd_tracknumber");
    }

    /**
     * Captured from the submitting thread; run installs a copy on the executing thread, so later
     * calls such as the trace id lookup in saveLog see the submitter's request context.
     */
    RequestContext context;
    // 开启关闭批号&保质期表单
    private DynamicObject formData;
    /**
     * Key of the PageCache shared with the caller: progress_midwayopenlot moves through 0 to 50
     * while materials are updated and is set to 100 at the end, progress_result_midwayopenlot
     * holds the result JSON, and recordId holds the log record id.
     */
    private String pageId;
    /**
     * Only the exact value "unopenlot" selects the cancel path; any other value, including the
     * default used for null, takes the enable path.
     */
    private String operateMode;

    // 所有变更的库存ID，用于日志记录
    private Set<Long> changedInvIds = new HashSet<>();

    // 取消前的物料库存信息字段值，按物料库存信息ID记录，用于回滚
    private Map<Object, Map<String, Object>> ogMatInvValues = new HashMap<>();

    // 取消保质期时清空、回滚时恢复的字段
    private static final String[] SHELF_LIFE_FIELDS = {"shelflifeunit", "shelflife", "caldirection",
            "calculationforenddate", "daynumber", "leadtimeunit", "dateofoverdueforin", "dateofoverdueforout",
            "enablewarnlead", "warnleadtime"};

    /**
     * A null mode falls back to enabling. The form object is kept by reference, so every step
     * reads the same material and stock entries.
     */
    public MidwayOpenLotTask(RequestContext context, DynamicObject formData, String pageId, String operateMode) {
        this.context = context;
        this.formData = formData;
        this.pageId = pageId;
        this.operateMode = operateMode != null ? operateMode : MODE_OPENLOT;
    }

    @Override
    public void run() {
        // Must run before doTask, because the service helpers and the trace id lookup read the
        // current thread's request context.
        RequestContext.copyAndSet(context);
        // Any exception escaping doTask is only logged here and the thread ends normally; the
        // progress keys then keep whatever value they last had.
        try {
            doTask();
        } catch (Exception e) {
            logger.error("中途启用批号、保质期异常", e);
        }
    }

    /**
     * 执行变更：更新物料库存信息、生成调整单并记录日志
     */
    private void doTask() {
        // 结果信息
        MidwayOpenLotResultModel result = new MidwayOpenLotResultModel();
        // Used for the log record id and the final progress; updateMaterialInv opens its own
        // PageCache on the same page id for intermediate progress.
        PageCache pageCache = new PageCache(pageId);

        // 修改基础资料物料库存信息
        List<DynamicObject> updateMatInvList = updateMaterialInv(result, formData, pageId);
        // 物料库存数据出错，记录日志后直接返回
        if (!result.isUpdateMatInvSuccess()) {
            // 日志
            saveLog(null, pageCache, false);

            // 进度
            pageCache.put("progress_midwayopenlot", "100");
            // Bill creation is skipped entirely on this path, so no stock is adjusted and a failed
            // log with no bill ids is written.
            pageCache.put("progress_result_midwayopenlot", JSONObject.toJSONString(result));
            return;
        }

        // 生成调整单
        OperationResult createBillResult = createBill();
        // On failure the overall message goes first, then each error or validation message; for
        // example, a message "x" with two infos m1 and m2 gives ["x", m1, m2].
        if (!createBillResult.isSuccess()) {
            result.setCreateBillSuccess(false);
            List<IOperateInfo> operateInfos = createBillResult.getAllErrorOrValidateInfo();
            List<String> errMessages = operateInfos.stream().map(IOperateInfo::getMessage).collect(Collectors.toList());

            String msg = createBillResult.getMessage();
            if (StringUtils.isNotEmpty(msg))
                errMessages.add(0, msg);
            // After recording the messages, the material records just saved are reverted, because
            // without bills the stock would no longer match the changed lot and shelf-life
            // settings.
            result.setCreateBillErrMessages(errMessages);
            // 库存信息数据回滚
            materialInvRollBack(formData.getDynamicObjectCollection("materialentryentity"), updateMatInvList);
        } else {
            result.setCreateBillSuccess(true);
            // Each successful primary key is parsed from its string form, so every id must be a
            // numeric string.
            result.setCreateBillIds(
                    createBillResult.getSuccessPkIds().stream().map(item -> Long.parseLong(item.toString()))
                            .collect(Collectors.toSet()));
        }

        // 日志
        if (result.isUpdateMatInvSuccess() && result.isCreateBillSuccess()) {
            // Bill ids reach the log only when both steps succeeded; otherwise the log is marked
            // failed and lists no bills.
            saveLog(result.getCreateBillIds(), pageCache, true);
        } else {
            saveLog(null, pageCache, false);
        }

        // 进度
        pageCache.put("progress_midwayopenlot", "100");
        // The result is written last, so a reader that sees progress 100 on the success path may
        // briefly find the previous result value.
        pageCache.put("progress_result_midwayopenlot", JSONObject.toJSONString(result));
    }

    /**
     * 更新物料库存信息
     * 
     * @param result 结果信息
     * @param formData 表单数据
     * @return 物料库存信息
     */
    private List<DynamicObject> updateMaterialInv(MidwayOpenLotResultModel result, DynamicObject formData,
            String pageId) {
        // Returns the records it changed so doTask can pass them to materialInvRollBack, and
        // reports success or failure through the result flags.
        logger.info("开始处理物料库存信息数据。");
        List<DynamicObject> updateMatInvList = new ArrayList<>();
        try {
            DynamicObjectCollection materialEntry = formData.getDynamicObjectCollection("materialentryentity");
            // The primary key of each entry's material reference is collected and later matched
            // against mbdmasterid on the inventory info records; entries with no material are
            // ignored.
            Set<Object> matInvIds = materialEntry.stream()
                    .filter(item -> item.getDynamicObject("material") != null)
                    .map(item -> item.getDynamicObject("material").getPkValue())
                    .collect(Collectors.toSet());
            // Returns before any success flag is set.
            if (CollectionUtils.isEmpty(matInvIds)) {
                return updateMatInvList;
            }

            // 进度
            PageCache pageCache = new PageCache(pageId);
            QFilter filter = new QFilter("mbdmasterid", "in", matInvIds);
            // Loads every inventory info record whose mbdmasterid is one of the collected keys,
            // with only the fields this method writes and snapshotMatInv reads.
            DynamicObject[] allMatInv = BusinessDataServiceHelper.load("bd_materialinventoryinfo",
                    "id,createorg,mbdmasterid,enablelot,lotcoderule,enableshelflifemgr,shelflifeunit,shelflife,caldirection,calculationforenddate,daynumber,leadtimeunit,dateofoverdueforin,dateofoverdueforout,enablewarnlead,warnleadtime",
                    new QFilter[] {filter});
            // 遍历物料信息，进行赋值
            for (DynamicObject row : materialEntry) {
                if (row.getDynamicObject("material") == null) {
                    continue;
                }
                DynamicObject rowMatInv = row.getDynamicObject("material");
                // Scans all loaded records for each entry row; one material key can match several
                // records, for example one per creating organisation, and each is changed.
                List<DynamicObject> mbdMatInvList = Arrays.stream(allMatInv)
                        .filter(item -> item.getLong("mbdmasterid") == rowMatInv.getLong("id"))
                        .collect(Collectors.toList());
                if (CollectionUtils.isEmpty(mbdMatInvList)) {
                    continue;
                }
                // The og flags hold the state before this change and decide whether a requested
                // switch has anything to do.
                boolean ogEnableLot = row.getBoolean("ogenablelot");
                boolean ogEnableShelf = row.getBoolean("ogenableshelf");
                for (DynamicObject mbdMatInv : mbdMatInvList) {
                    if (MODE_UNOPENLOT.equals(operateMode)) {
                        boolean unEnableLot = row.getBoolean("unenablelot");
                        boolean unEnableShelf = row.getBoolean("unenableshelf");
                        // The snapshot is taken once per record before its first change; when two
                        // rows share a record, computeIfAbsent keeps the untouched values from the
                        // first visit.
                        ogMatInvValues.computeIfAbsent(mbdMatInv.getPkValue(), k -> snapshotMatInv(mbdMatInv));
                        // 取消批号、保质期
                        if (unEnableLot && ogEnableLot) {
                            mbdMatInv.set("enablelot", false);
                            mbdMatInv.set("lotcoderule", null);
                        }
                        // Clearing shelf life resets every field in SHELF_LIFE_FIELDS to an empty
                        // string, 0 or false.
                        if (unEnableShelf && ogEnableShelf) {
                            mbdMatInv.set("enableshelflifemgr", false);
                            mbdMatInv.set("shelflifeunit", "");
                            mbdMatInv.set("shelflife", 0);
                            mbdMatInv.set("caldirection", "");
                            mbdMatInv.set("calculationforenddate", "");
                            mbdMatInv.set("daynumber", 0);
                            mbdMatInv.set("leadtimeunit", "");
                            mbdMatInv.set("dateofoverdueforin", 0);
                            mbdMatInv.set("dateofoverdueforout", 0);
                            mbdMatInv.set("enablewarnlead", false);
                            mbdMatInv.set("warnleadtime", 0);
                        }
                    } else {
                        // 开启批号、保质期
                        boolean enableLot = row.getBoolean("enablelot");
                        boolean enableShelf = row.getBoolean("enableshelf");
                        // Enabling applies only when requested and previously off, and copies the
                        // lot code rule chosen on the form row.
                        if (enableLot && !ogEnableLot) {
                            mbdMatInv.set("enablelot", true);
                            mbdMatInv.set("lotcoderule", row.getDynamicObject("lotcoderule"));
                        }
                        // The shelf-life settings are copied from the form row onto the record
                        // field by field.
                        if (enableShelf && !ogEnableShelf) {
                            mbdMatInv.set("enableshelflifemgr", true);
                            mbdMatInv.set("shelflifeunit", row.getString("shelflifeunit"));
                            mbdMatInv.set("shelflife", row.getInt("shelflife"));
                            mbdMatInv.set("caldirection", row.getString("caldirection"));
                            mbdMatInv.set("calculationforenddate", row.getString("calculationforenddate"));
                            mbdMatInv.set("daynumber", row.getInt("daynumber"));
                            mbdMatInv.set("leadtimeunit", row.getString("leadtimeunit"));
                            mbdMatInv.set("dateofoverdueforin", row.getInt("dateofoverdueforin"));
                            mbdMatInv.set("dateofoverdueforout", row.getInt("dateofoverdueforout"));
                            mbdMatInv.set("enablewarnlead", row.getBoolean("enablewarnlead"));
                            mbdMatInv.set("warnleadtime", row.getInt("warnleadtime"));
                        }
                    }
                    // Each matched record is queued for saving whether or not a flag actually
                    // changed.
                    updateMatInvList.add(mbdMatInv);
                }

                // 进度
                int seq = row.getInt("seq");
                // Integer progress within 0 to 50: seq 3 of 4 rows gives 3 * 50 / 4 = 37, and the
                // last row with seq equal to the row count gives 50.
                pageCache.put("progress_midwayopenlot", String.valueOf(seq * 50 / materialEntry.size()));
            }
            // 数据处理完毕，进行保存
            if (CollectionUtils.isEmpty(updateMatInvList)) {
                // Nothing matched, so nothing is saved and the success flag is left unset.
                return updateMatInvList;
            }

            // Saves all changed records in one required transaction; on a save failure it is
            // marked for rollback, the failure is recorded, and try-with-resources closes the
            // handle.
            try (final TXHandle txHandle = TX.required("midWayOpenLotUpdateMatInv")) {
                try {
                    SaveServiceHelper.save(updateMatInvList.toArray(new DynamicObject[0]));
                } catch (Exception ex) {
                    result.setUpdateMatInvSuccess(false);
                    result.setUpdateMatInvMessage(ex.getMessage());
                    // 手动回滚
                    txHandle.markRollback();
                    return updateMatInvList;
                }
            }
            logger.info("共更新物料库存信息数据条数：" + updateMatInvList.size());
        } catch (Exception ex) {
            // Covers failures in loading or in the update loop, before any save.
            result.setUpdateMatInvSuccess(false);
            result.setUpdateMatInvMessage(ex.getMessage());
            return updateMatInvList;
        }
        // Reached only after a successful save.
        result.setUpdateMatInvSuccess(true);
        return updateMatInvList;
    }

    /**
     * 物料库存回滚
     * 
     * @param materialEntry 物料分录
     * @param updateMatInvList 库存数据
     */
    private void materialInvRollBack(DynamicObjectCollection materialEntry, List<DynamicObject> updateMatInvList) {
        // Nothing to revert when there are no entries or no records were changed.
        if (CollectionUtils.isEmpty(materialEntry) || CollectionUtils.isEmpty(updateMatInvList)) {
            return;
        }
        logger.info("开始回滚物料库存信息");
        for (DynamicObject row : materialEntry) {
            DynamicObject rowMatInv = row.getDynamicObject("material");
            if (rowMatInv == null) {
                continue;
            }
            // Pairs rows with the changed records by mbdmasterid against the row material id, the
            // same pairing updateMaterialInv used.
            List<DynamicObject> mbdMatInvList = updateMatInvList.stream()
                    .filter(item -> item.getLong("mbdmasterid") == rowMatInv.getLong("id"))
                    .collect(Collectors.toList());

            boolean ogEnableLot = row.getBoolean("ogenablelot");
            boolean ogEnableShelf = row.getBoolean("ogenableshelf");
            for (DynamicObject mbdMatInv : mbdMatInvList) {
                if (MODE_UNOPENLOT.equals(operateMode)) {
                    boolean unEnableLot = row.getBoolean("unenablelot");
                    boolean unEnableShelf = row.getBoolean("unenableshelf");

                    // 恢复物料取消前的状态
                    if (unEnableLot && ogEnableLot) {
                        mbdMatInv.set("enablelot", true);
                        restoreOgValues(mbdMatInv, "lotcoderule");
                    }
                    // Restores every shelf-life field from its snapshot, not only the flag.
                    if (unEnableShelf && ogEnableShelf) {
                        mbdMatInv.set("enableshelflifemgr", true);
                        restoreOgValues(mbdMatInv, SHELF_LIFE_FIELDS);
                    }
                } else {
                    boolean enableLot = row.getBoolean("enablelot");
                    boolean enableShelf = row.getBoolean("enableshelf");
                    // Reverses an enable by switching the flag off again, and clears the settings
                    // back to the same empty defaults a cancel writes.
                    if (!ogEnableLot && enableLot) {
                        mbdMatInv.set("enablelot", false);
                        mbdMatInv.set("lotcoderule", null);
                    }
                    if (!ogEnableShelf && enableShelf) {
                        mbdMatInv.set("enableshelflifemgr", false);
                        mbdMatInv.set("shelflifeunit", "");
                        mbdMatInv.set("shelflife", 0);
                        mbdMatInv.set("caldirection", "");
                        mbdMatInv.set("calculationforenddate", "");
                        mbdMatInv.set("daynumber", 0);
                        mbdMatInv.set("leadtimeunit", "");
                        mbdMatInv.set("dateofoverdueforin", 0);
                        mbdMatInv.set("dateofoverdueforout", 0);
                        mbdMatInv.set("enablewarnlead", false);
                        mbdMatInv.set("warnleadtime", 0);
                    }
                }
            }
        }
        // Saves without an explicit transaction; an exception here propagates through doTask to
        // run, so the log and final progress are not written.
        SaveServiceHelper.save(updateMatInvList.toArray(new DynamicObject[0]));
    }

    /**
     * Captures the lot code rule and all shelf-life fields; the enable flags are not needed
     * because a revert sets them to the constant true.
     */
    private static Map<String, Object> snapshotMatInv(DynamicObject matInv) {
        Map<String, Object> og = new HashMap<>();
        og.put("lotcoderule", matInv.get("lotcoderule"));
        for (String field : SHELF_LIFE_FIELDS) {
            og.put(field, matInv.get(field));
        }
        return og;
    }

    /**
     * Copies the named fields back from the snapshot stored under the same primary key.
     */
    private void restoreOgValues(DynamicObject matInv, String... fields) {
        // Every record on the cancel path was recorded by updateMaterialInv before it changed.
        Map<String, Object> og = ogMatInvValues.get(matInv.getPkValue());
        for (String field : fields) {
            matInv.set(field, og.get(field));
        }
    }

    /**
     * 创建修改后的新单据
     * 
     * @return OperationResult 新单据信息
     */
    private OperationResult createBill() {
        // Any exception is turned into a failed OperationResult with a single error, so doTask
        // treats it like a rejected transfer.
        try {
            List<Map<String, Object>> args = new ArrayList<>();

            // Each stock query selects every property of the stock entity, so each argument map
            // carries the full stock row.
            String selectField = buildRealBalanceSelectField();

            // The cancel path finds stock by material and quantity, while the enable path uses the
            // stock ids listed on the form's stock entry.
            if (MODE_UNOPENLOT.equals(operateMode)) {
                // 取消启用批号/保质期：查库存，物料ID in
                DynamicObjectCollection materialEntry = formData.getDynamicObjectCollection("materialentryentity");

                Set<Long> matMasterIds = new LinkedHashSet<>(16);
                // 物料信息 FormID=bd_materialinventoryinfo
                Set<Long> matInfoIds = new LinkedHashSet<>(16);
                // 按物料masterId维度汇总取消的字段：一个物料可能有多行信息，取消的字段取多行的并集
                Map<Long, Set<String>> matUnopenFieldsMap = new LinkedHashMap<>(16);
                for (DynamicObject row : materialEntry) {
                    DynamicObject matObj = row.getDynamicObject("material");
                    if (matObj == null) {
                        continue;
                    }
                    // 物料
                    DynamicObject masterid = matObj.getDynamicObject("masterid");
                    Long masterIdVal;
                    if (masterid != null) {
                        masterIdVal = masterid.getLong("id");
                    } else {
                        masterIdVal = matObj.getLong("id");
                    }
                    matMasterIds.add(masterIdVal);
                    // Only positive record ids are used to build the scope map.
                    long matInfoId = matObj.getLong("id");
                    if (matInfoId > 0) {
                        matInfoIds.add(matInfoId);
                    }
                    // 取消的字段
                    Set<String> rowUnopenFields = matUnopenFieldsMap.computeIfAbsent(masterIdVal,
                            k -> new HashSet<>(4));
                    if (row.getBoolean("unenablelot")) {
                        rowUnopenFields.add("lotnum");
                    }
                    if (row.getBoolean("unenableshelf")) {
                        rowUnopenFields.add("producedate");
                        rowUnopenFields.add("expirydate");
                    }
                }
                // With no materials there is nothing to adjust, and an empty result is returned.
                if (matMasterIds.isEmpty()) {
                    return new OperationResult();
                }

                // Builds, through the helper, the scope of each inventory info record, which
                // matchScope later tests against a stock row's material and organisation.
                Map<Long, MidWayMatInvInfoScopeHelper.MatInvInfoScope> matInfoIdToScope = MidWayMatInvInfoScopeHelper.buildMatInvInfoScopeMap(
                        matInfoIds);

                // Only stock rows with a positive base quantity are adjusted.
                QFilter filter = new QFilter("material", "in", matMasterIds);
                filter.and("baseqty", ">", 0);

                try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                        MidwayOpenLotTask.class.getName() + ".createBill.unopenlot",
                        "im_inv_realbalance", selectField, new QFilter[] {filter}, null)) {
                    RowMeta rowMeta = dataSet.getRowMeta();
                    String[] fieldNames = rowMeta.getFieldNames();
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        long rowMasterId = row.getLong("material");
                        long rowOrgId = row.getLong("org");
                        // 未找到对应的物料库存信息
                        if (!matInfoIds.isEmpty()) {
                            MidWayMatInvInfoScopeHelper.MatInvInfoScope matched = MidWayMatInvInfoScopeHelper.matchScope(
                                    matInfoIdToScope, rowMasterId, rowOrgId);
                            if (matched == null) {
                                continue;
                            }
                        }
                        // A master whose rows asked to cancel nothing has an empty set, so its
                        // stock is skipped.
                        Set<String> unopenFields = matUnopenFieldsMap.get(rowMasterId);
                        if (unopenFields == null || unopenFields.isEmpty()) {
                            continue;
                        }
                        // The stock id is recorded for the log only when an argument is produced
                        // for it.
                        changedInvIds.add(row.getLong("id"));
                        Map<String, Object> arg = buildArgFromRealBalRow(row, fieldNames);
                        // The mode marker and the fields to clear travel to the transfer service
                        // inside the same map as the stock fields.
                        arg.put("_mode", "unopen");
                        arg.put("_unopen_fields", unopenFields);
                        args.add(arg);
                    }
                }
            } else {
                // 启用批号、保质期：查库存，id in
                DynamicObjectCollection collection = formData.getDynamicObjectCollection("realbalentryentity");
                // Duplicate and non-positive ids are dropped while first-seen order is kept; each
                // kept id is recorded for the log before the query runs.
                List<Long> realbalIds = new ArrayList<>();
                for (DynamicObject dynamicObject : collection) {
                    Long realbalId = dynamicObject.getLong("realbalid");
                    if (realbalId != null && realbalId > 0 && !realbalIds.contains(realbalId)) {
                        realbalIds.add(realbalId);
                        changedInvIds.add(realbalId);
                    }
                }
                if (realbalIds.isEmpty()) {
                    return new OperationResult();
                }
                // All listed stock rows are fetched in one query and indexed by id.
                QFilter filter = new QFilter("id", "in", realbalIds);
                // 一次性查出所有库存行，构建 realbalId->arg
                Map<Long, Map<String, Object>> realbalId2Arg = new HashMap<>(realbalIds.size() * 2);
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                        MidwayOpenLotTask.class.getName() + ".createBill.openlot",
                        "im_inv_realbalance", selectField, new QFilter[] {filter}, null)) {
                    RowMeta rowMeta = dataSet.getRowMeta();
                    // 缓存字段名
                    String[] fieldNames = rowMeta.getFieldNames();
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        realbalId2Arg.put(row.getLong("id"), buildArgFromRealBalRow(row, fieldNames));
                    }
                }
                // 按realbalId汇总分录行，生成args
                // 构建realbalid->分录行列表的映射
                Map<Long, List<DynamicObject>> realbalId2EntryRows = new LinkedHashMap<>();
                for (DynamicObject dynamicObject : collection) {
                    Long realbalId = dynamicObject.getLong("realbalid");
                    // Form rows whose stock id was not returned by the query are dropped, so no
                    // argument is built for them.
                    if (realbalId == null || realbalId == 0 || !realbalId2Arg.containsKey(realbalId)) {
                        continue;
                    }
                    realbalId2EntryRows.computeIfAbsent(realbalId, k -> new ArrayList<>()).add(dynamicObject);
                }
                // One argument per stock id carries every form row for that id as _after_rows, in
                // the order the ids first appear.
                for (Map.Entry<Long, List<DynamicObject>> entry : realbalId2EntryRows.entrySet()) {
                    Long realbalId = entry.getKey();
                    List<DynamicObject> entryRows = entry.getValue();
                    Map<String, Object> arg = realbalId2Arg.get(realbalId);
                    arg.put("_mode", "open");
                    arg.put("_after_rows", entryRows);
                    args.add(arg);
                }
            }
            // An empty result is returned when no stock row qualified.
            if (args.isEmpty()) {
                return new OperationResult();
            }

            // 单据调整处理逻辑
            IBillTransfer iBillTransfer =
                    BillTransferFactory.getBillTransfer("realbalrpt_adjustbill_std_bt_s_b");
            return iBillTransfer.transfer(args);
        } catch (Exception e) {
            // Builds the failed result by hand, prefixing the exception text with
            // "createBillError: ".
            logger.error(e);
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
            operateErrorInfo.setMessage("createBillError: " + e.toString());
            result.addErrorInfo(operateErrorInfo);
            return result;
        }
    }

    /**
     * 构建库存查询时需要select的字段信息
     * 
     * @return 字段拼接
     */
    private static String buildRealBalanceSelectField() {
        // 库存主表dy，获取所有字段
        DynamicObjectType type = BusinessDataServiceHelper.newDynamicObject("im_inv_realbalance")
                .getDynamicObjectType();
        // Joins the names of all properties of the stock entity type with commas, for example
        // "a,b,c"; the order follows the property collection.
        DataEntityPropertyCollection properties = type.getProperties();
        StringBuilder sb = new StringBuilder();
        for (final IDataEntityProperty prop : properties) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(prop.getName());
        }
        return sb.toString();
    }

    /**
     * 将库存行的 material 字段（Long物料ID）替换为 DynamicObject（bd_materialinventoryinfo FormID）
     *
     * @param arg 库存行Map
     * @param matMasterId2InvInfo key=物料ID, value=bd_materialinventoryinfo FormID的DynamicObject
     */
    private static void replaceMaterialWithInvInfo(Map<String, Object> arg,
            Map<Long, DynamicObject> matMasterId2InvInfo) {
        // Leaves the map unchanged when there is nothing to look up.
        if (matMasterId2InvInfo.isEmpty()) {
            return;
        }
        // The material value may be a raw id or a loaded object; a null, non-positive or unmatched
        // id leaves it as it was.
        Object materialVal = arg.get("material");
        Long masterId = null;
        if (materialVal instanceof Long) {
            masterId = (Long) materialVal;
        } else if (materialVal instanceof DynamicObject) {
            masterId = ((DynamicObject) materialVal).getLong("id");
        }
        if (masterId == null || masterId <= 0) {
            return;
        }
        DynamicObject invInfo = matMasterId2InvInfo.get(masterId);
        if (invInfo != null) {
            // Replaces the material entry only when an inventory info object exists for that id.
            arg.put("material", invInfo);
        }
    }

    /**
     * 将一行库存数据转为arg map
     * 
     * @param row 库存行数据（Row对象）
     * @param fieldNames 字段名数组
     * @return 转换后的Map（key=字段名, value=字段值）
     */
    private static Map<String, Object> buildArgFromRealBalRow(Row row, String[] fieldNames) {
        // Copies each named field of the row as is; the capacity of twice the field count keeps
        // the map from resizing.
        Map<String, Object> arg = new HashMap<>(fieldNames.length * 2);
        for (String fieldName : fieldNames) {
            arg.put(fieldName, row.get(fieldName));
        }
        return arg;
    }

    /**
     * 记录修改日志
     * 
     * @param billIds 修改完成后的新单据
     */
    private void saveLog(Set<Long> billIds, PageCache pageCache, boolean success) {
        // 获取日志id进行修改
        String recordId = pageCache.get("recordId");
        // A recordId in the page cache means a log was already saved for this page, so it is
        // loaded and overwritten; otherwise a new record is created.
        try {
            DynamicObject logObject;
            if (StringUtils.isEmpty(recordId)) {
                logObject = BusinessDataServiceHelper.newDynamicObject("im_midwaymodifyrecord");
                logObject.set("creator", UserServiceHelper.getCurrentUserId());
                logObject.set("createtime", new Date());
                // The bill number is the current time in milliseconds as a string.
                logObject.set("billno", new Date().getTime() + "");
            } else {
                logObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(recordId), "im_midwaymodifyrecord");
            }
            logObject.set("traceid", RequestContext.get().getTraceId());
            // C marks success and D failure, both on the record and on each material entry.
            logObject.set("billstatus", success ? "C" : "D");
            // 变更的物料
            DynamicObjectCollection materialEntry = formData.getDynamicObjectCollection("materialentryentity");
            DynamicObjectCollection matChgEntry = logObject.getDynamicObjectCollection("entryentity");
            // Clearing first means a rewritten record holds only this run's material entries.
            matChgEntry.clear();
            for (DynamicObject entryRow : materialEntry) {
                DynamicObject matChgRow = new DynamicObject(matChgEntry.getDynamicObjectType());

                // 操作类型（A=开启批号 B=开启保质期 E=关闭批号 F=关闭保质期；批号与保质期同时变化时按批号开启/关闭取C/G）
                boolean newEnableLot = entryRow.getBoolean("enablelot");
                boolean ogEnableLot = entryRow.getBoolean("ogenablelot");
                boolean newEnableShelf = entryRow.getBoolean("enableshelf");
                boolean ogEnableShelf = entryRow.getBoolean("ogenableshelf");
                // 批号是否变化
                boolean lotChanged = newEnableLot != ogEnableLot;
                // 保质期是否变化
                boolean shelfChanged = newEnableShelf != ogEnableShelf;
                if (lotChanged && shelfChanged) {
                    matChgRow.set("optype", newEnableLot ? "C" : "G");
                } else if (lotChanged) {
                    matChgRow.set("optype", newEnableLot ? "A" : "E");
                } else if (shelfChanged) {
                    matChgRow.set("optype", newEnableShelf ? "B" : "F");
                }

                matChgRow.set("org", entryRow.get("org"));
                DynamicObject mat = entryRow.getDynamicObject("material");
                // When an inventory info reference is present, the material column is filled from
                // its material's master record instead of the material itself.
                DynamicObject matInvInfo = entryRow.getDynamicObject("materialinfo");
                matChgRow.set("materialinvinfo", matInvInfo);
                if (matInvInfo != null) {
                    DynamicObject materialMaster = mat.getDynamicObject("masterid");
                    matChgRow.set("material", materialMaster);
                } else
                    matChgRow.set("material", mat);
                matChgRow.set("modifydate", new Date());
                matChgRow.set("enablelot", entryRow.getBoolean("enablelot"));
                matChgRow.set("enableshelf", entryRow.getBoolean("enableshelf"));
                DynamicObject lotCodeRule = entryRow.getDynamicObject("lotcoderule");
                if (lotCodeRule != null) {
                    matChgRow.set("lotcoderule", lotCodeRule);
                }
                matChgRow.set("shelflifeunit", entryRow.getString("shelflifeunit"));
                matChgRow.set("shelflife", entryRow.getInt("shelflife"));
                matChgRow.set("caldirection", entryRow.getString("caldirection"));
                matChgRow.set("calculationforenddate", entryRow.getString("calculationforenddate"));
                matChgRow.set("materialstatus", success ? "C" : "D");

                matChgEntry.add(matChgRow);
            }
            // 生成的新单据
            if (billIds != null && !billIds.isEmpty()) {
                QFilter billFilter = new QFilter("id", "in", billIds);
                DynamicObject[] bills =
                        BusinessDataServiceHelper.load("im_adjustbill", "id,billno", new QFilter[] {billFilter});
                DynamicObjectCollection billChgEntry = logObject.getDynamicObjectCollection("newbillentity");
                for (DynamicObject bill : bills) {
                    DynamicObject billRow = new DynamicObject(billChgEntry.getDynamicObjectType());
                    billRow.set("billid", bill.getLong("id"));
                    billRow.set("createbillno", bill.getString("billno"));
                    billChgEntry.add(billRow);
                }
            }
            // 变更的库存
            if (success) {
                // Affected stock rows are listed only on success.
                fillInvChgEntry(logObject);
            }
            // Saved through the save operation, so its validations apply; on failure the error is
            // logged and the record id is not cached.
            OperationResult saveResult = SaveServiceHelper.saveOperate("im_midwaymodifyrecord",
                    new DynamicObject[] {logObject},
                    OperateOption.create());
            if (!saveResult.isSuccess()) {
                logger.error("保存中途修改基础数据记录日志失败：{}, 详情：{}",
                        saveResult.getMessage(),
                        saveResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                                .collect(Collectors.joining("; ")));
                return;
            }
            // 保存日志id
            if (StringUtils.isEmpty(recordId) && logObject.getPkValue() != null) {
                pageCache.put("recordId", String.valueOf(logObject.getPkValue()));
            }
        } catch (Exception e) {
            // Any logging failure is only logged, so it never affects the task's result.
            logger.error("保存中途修改基础数据记录日志失败", e);
        }
    }

    /**
     * 变更库存数据填充
     * 
     * @param logObject 记录信息
     */
    private void fillInvChgEntry(DynamicObject logObject) {
        // 记录所有受影响的库存行
        DynamicObjectCollection invChgEntry = logObject.getDynamicObjectCollection("chginventry");
        // One entry is written per collected stock id, in set order; null and zero ids are
        // skipped.
        for (Long invId : changedInvIds) {
            if (invId == null || invId == 0) {
                continue;
            }
            // 新增分录行，只存id
            DynamicObject invRow = new DynamicObject(invChgEntry.getDynamicObjectType());
            invRow.set("invid", invId);
            invChgEntry.add(invRow);
        }
    }

}
