/*
 * Switches auxiliary-property use on or off for the materials chosen in a form, then creates
 * adjustment bills for the affected real-balance inventory and records the outcome. run installs
 * the captured request context and calls doTask. doTask first updates material master data through
 * a remote bd service, then builds bill-transfer arguments from im_inv_realbalance rows, reverts
 * the master-data change if bill creation fails, and finally writes a log record. Progress and a
 * JSON result go to the page cache keyed by pageId. changedInvIds is filled in createBill and read
 * by fillInvChgEntry during saveLog, so createBill must run before saveLog for the inventory
 * detail to be logged.
 */
package kd.scmc.im.business.helper.midwaylot;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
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
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.adjustbill.factory.BillTransferFactory;
import kd.scmc.im.business.adjustbill.service.IBillTransfer;
import kd.scmc.im.entity.MidwayOpenLotResultModel;

/**
 * 中途启用/反启用物料主档辅助属性后台任务。
 */
public class MidwayOpenAuxptyTask implements Runnable {

    private static final Log logger = LogFactory.getLog(MidwayOpenAuxptyTask.class);

    /** 操作模式：启用辅助属性 */
    private static final String MODE_OPEN_AUXPTY = "openauxpty";
    /** 操作模式：反启用辅助属性 */
    private static final String MODE_UNOPEN_AUXPTY = "unopenauxpty";

    /** 进度缓存键 */
    private static final String PROGRESS_CACHE = "midwayopenauxpty_progress";
    /** 结果缓存键 */
    private static final String PROGRESS_RESULT_CACHE = "midwayopenauxpty_result";

    /**
     * Captured at construction because run executes on another thread and must copy this context
     * onto that thread before any service call.
     */
    private RequestContext context;
    /**
     * Source form: materialentryentity rows carry the material, the two mode flags and a
     * subentryentity of new properties; in open mode realbalentryentity rows carry the
     * real-balance IDs.
     */
    private DynamicObject formData;
    /**
     * Identifies the PageCache into which the task writes progress, the serialized result and the
     * recordId of the log.
     */
    private String pageId;
    private String operateMode;

    /** 涉及改变的实物余额ID（作为日志的库存变更表体） */
    private Set<Long> changedInvIds = new HashSet<>();

    /** 单据体标识 */
    private static final String MATERIAL_ENTRY = "materialentryentity";
    private static final String MATERIAL = "material";
    private static final String IS_USE_AUXPTY = "isuseauxpty";
    private static final String UNIS_USE_AUXPTY = "unisuseauxpty";
    private static final String NEW_AUXPTY_ENTRY = "subentryentity";
    private static final String AUX_PROPERTY = "auxpty";
    private static final String IS_AFFECT_PLAN = "isaffectplan";

    public MidwayOpenAuxptyTask(RequestContext context, DynamicObject formData, String pageId, String operateMode) {
        this.context = context;
        this.formData = formData;
        this.pageId = pageId;
        // Null defaults to open mode. Every branch only tests equality with MODE_UNOPEN_AUXPTY, so
        // any other unrecognised value also runs as open mode.
        this.operateMode = operateMode != null ? operateMode : MODE_OPEN_AUXPTY;
    }

    @Override
    public void run() {
        // Copies the captured context onto the worker thread, so RequestContext.get() in saveLog
        // and the service calls see the caller's context.
        RequestContext.copyAndSet(context);
        try {
            doTask();
        } catch (Exception e) {
            // Exceptions escaping doTask are only logged; this path writes no progress or result
            // to the page cache.
            logger.error("中途启用/反启用辅助属性异常", e);
        }
    }

    private void doTask() {
        // Accumulates the success flags and messages of both stages; it is serialized as JSON into
        // the page cache when the task finishes.
        MidwayOpenLotResultModel result = new MidwayOpenLotResultModel();
        PageCache pageCache = new PageCache(pageId);

        // 1. 处理物料主档数据（辅助属性）
        List<Long> updatedMatIds = updateMaterialInv(result);
        // The master-data service threw, so no bill is attempted and no rollback runs; the log is
        // saved as failed with no bill IDs.
        if (!result.isUpdateMatInvSuccess()) {
            saveLog(null, pageCache, false);
            pageCache.put(PROGRESS_CACHE, "100");
            pageCache.put(PROGRESS_RESULT_CACHE, JSONObject.toJSONString(result));
            return;
        }

        // 2. 创建形态转换单
        OperationResult createBillResult = createBill();
        // On failure, messages from every error or validate info are collected, with the overall
        // message placed first if it is non-empty. The master-data change is then reverted for the
        // same material IDs.
        if (!createBillResult.isSuccess()) {
            result.setCreateBillSuccess(false);
            List<IOperateInfo> operateInfos = createBillResult.getAllErrorOrValidateInfo();
            List<String> errMessages = operateInfos.stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
            String msg = createBillResult.getMessage();
            if (StringUtils.isNotEmpty(msg)) {
                errMessages.add(0, msg);
            }
            result.setCreateBillErrMessages(errMessages);
            materialInvRollBack(updatedMatIds);
        } else {
            result.setCreateBillSuccess(true);
            // Success primary keys are parsed from their string form, so a key "123" becomes 123L.
            result.setCreateBillIds(createBillResult.getSuccessPkIds().stream()
                    .map(item -> Long.parseLong(item.toString())).collect(Collectors.toSet()));
        }

        // 3. 保存日志
        if (result.isUpdateMatInvSuccess() && result.isCreateBillSuccess()) {
            // updateMatInvSuccess is always true here because of the early return above, so this
            // choice follows the bill outcome alone.
            saveLog(result.getCreateBillIds(), pageCache, true);
        } else {
            saveLog(null, pageCache, false);
        }
        // Written after saveLog, so a reader that sees progress 100 also finds any recordId that
        // saveLog cached.
        pageCache.put(PROGRESS_CACHE, "100");
        pageCache.put(PROGRESS_RESULT_CACHE, JSONObject.toJSONString(result));
    }

    /**
     * 更新物料主档辅助属性启用状态
     *
     * @param result 中途启用结果
     * @return 已更新的物料ID列表
     */
    private List<Long> updateMaterialInv(MidwayOpenLotResultModel result) {
        logger.info("开始处理物料主档数据（辅助属性）。");
        // Holds each material sent to the service, in form order. doTask passes it to
        // materialInvRollBack if bill creation fails.
        List<Long> updatedMatIds = new ArrayList<>();
        try {
            DynamicObjectCollection materialEntry = formData.getDynamicObjectCollection(MATERIAL_ENTRY);

            // 收集物料及对应的辅助属性参数
            Map<Long, Map<Long, Boolean>> materialAuxptyMap = new LinkedHashMap<>();
            // Rows without a material, or without the flag for the current mode, are skipped.
            // Unopen rows map to an empty property map; open rows map to their newly added
            // properties.
            for (DynamicObject row : materialEntry) {
                DynamicObject matObj = row.getDynamicObject(MATERIAL);
                if (matObj == null) {
                    continue;
                }
                Long matId = matObj.getLong("id");

                boolean isUseAuxpty = row.getBoolean(IS_USE_AUXPTY);
                boolean unIsUseAuxpty = row.getBoolean(UNIS_USE_AUXPTY);

                if (MODE_UNOPEN_AUXPTY.equals(operateMode)) {
                    if (!unIsUseAuxpty) {
                        continue;
                    }
                    materialAuxptyMap.put(matId, new LinkedHashMap<>());
                } else {
                    if (!isUseAuxpty) {
                        continue;
                    }
                    // 收集本次新增的辅助属性
                    Map<Long, Boolean> auxptyParamMap = new LinkedHashMap<>();
                    DynamicObjectCollection newAuxptyEntry = row.getDynamicObjectCollection(NEW_AUXPTY_ENTRY);
                    if (newAuxptyEntry != null) {
                        for (DynamicObject auxRow : newAuxptyEntry) {
                            DynamicObject auxptyObj = auxRow.getDynamicObject(AUX_PROPERTY);
                            if (auxptyObj == null) {
                                continue;
                            }
                            Long auxptyId = auxptyObj.getLong("id");
                            Boolean isAffectPlan = auxRow.getBoolean(IS_AFFECT_PLAN);
                            // A property ID repeated within one material keeps the later row's
                            // isaffectplan value.
                            auxptyParamMap.put(auxptyId, isAffectPlan);
                        }
                    }
                    // A material repeated in the form overwrites its map entry but is added to the
                    // list twice. For example, material 10 on two rows gives one map key and the
                    // list [10, 10].
                    materialAuxptyMap.put(matId, auxptyParamMap);
                }
                updatedMatIds.add(matId);
            }

            // When no row qualifies, the method reports success without calling the service and
            // returns an empty list.
            if (materialAuxptyMap.isEmpty()) {
                result.setUpdateMatInvSuccess(true);
                return updatedMatIds;
            }

            // 更新物料主档辅助属性字段
            boolean isUseAuxpty = !MODE_UNOPEN_AUXPTY.equals(operateMode);
            DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataService",
                    "updateMaterialAuxpty", new Object[]{isUseAuxpty, materialAuxptyMap});

            logger.info("共更新物料主档数据条数（辅助属性）：" + updatedMatIds.size());
        } catch (Exception ex) {
            // Any exception, including one from the remote call, marks the stage failed with the
            // exception message; the IDs gathered so far are still returned.
            result.setUpdateMatInvSuccess(false);
            result.setUpdateMatInvMessage(ex.getMessage());
            return updatedMatIds;
        }
        result.setUpdateMatInvSuccess(true);
        return updatedMatIds;
    }

    /**
     * 物料主档回滚（仅辅助属性启用标识）
     *
     * @param updatedMatIds 已更新的物料ID列表
     */
    private void materialInvRollBack(List<Long> updatedMatIds) {
        // Nothing to revert for a null or empty list.
        if (CollectionUtils.isEmpty(updatedMatIds)) {
            return;
        }
        logger.info("开始回滚物料主档（辅助属性）");
        try {
            Map<Long, Map<Long, Boolean>> rollbackMap = new LinkedHashMap<>(16);
            for (Long matId : updatedMatIds) {
                // Every material gets an empty property map, so only the enable flag is sent back.
                rollbackMap.put(matId, new LinkedHashMap<>(16));
            }
            // 回滚仅恢复辅助属性启用状态标识（启用→反启用 等效回滚）
            boolean rollbackIsUseAuxpty = MODE_UNOPEN_AUXPTY.equals(operateMode);

            DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataService",
                    "updateMaterialAuxpty", new Object[]{rollbackIsUseAuxpty, rollbackMap});
        } catch (Exception e) {
            // Rollback failures are logged and swallowed, so doTask still goes on to save the
            // failure log.
            logger.error("回滚物料主档（辅助属性）失败", e);
        }
    }

    /**
     * 创建形态转换单
     *
     * @return 操作结果
     */
    private OperationResult createBill() {
        try {
            List<Map<String, Object>> args = new ArrayList<>();
            // Built once from the entity metadata and used by both branches.
            String selectField = buildRealBalanceSelectField();

            if (MODE_UNOPEN_AUXPTY.equals(operateMode)) {
                // 反启用模式
                // 1. 通过formData获取物料ID列表
                DynamicObjectCollection materialEntry = formData.getDynamicObjectCollection(MATERIAL_ENTRY);
                Set<Long> matMasterIds = new LinkedHashSet<>();
                for (DynamicObject row : materialEntry) {
                    DynamicObject matObj = row.getDynamicObject(MATERIAL);
                    // Same selection rule as the unopen branch of updateMaterialInv, so the bills
                    // cover exactly the materials whose flag was changed.
                    if (matObj != null && row.getBoolean(UNIS_USE_AUXPTY)) {
                        matMasterIds.add(matObj.getLong("id"));
                    }
                }
                if (matMasterIds.isEmpty()) {
                    return new OperationResult();
                }

                // 2. 查询物料的实物余额数据组装成arg
                QFilter filter = new QFilter("material", "in", matMasterIds);
                // 查询条件：基本数量大于0
                filter.and("baseqty", ">", 0);
                // Only balances of the selected materials with positive base quantity become args.
                // Each row's ID is recorded in changedInvIds as it is read.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                        MidwayOpenAuxptyTask.class.getName() + ".createBill.unopenauxpty",
                        "im_inv_realbalance", selectField, new QFilter[]{filter}, null)) {
                    RowMeta rowMeta = dataSet.getRowMeta();
                    String[] fieldNames = rowMeta.getFieldNames();
                    // Each arg names auxpty as the field to blank and carries mode "unopen" for
                    // the bill transfer to read.
                    Set<String> unopenFields = Collections.singleton(AUX_PROPERTY);
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        changedInvIds.add(row.getLong("id"));
                        Map<String, Object> arg = buildArgFromRealBalRow(row, fieldNames);
                        // 标记辅助属性为空
                        arg.put("_mode", "unopen");
                        arg.put("_unopen_fields", unopenFields);
                        args.add(arg);
                    }
                }
            } else {
                // 启用模式

                // 1. 从单据体收集实物余额ID
                DynamicObjectCollection collection = formData.getDynamicObjectCollection("realbalentryentity");
                List<Long> realbalIds = new ArrayList<>();
                for (DynamicObject dynamicObject : collection) {
                    Long realbalId = dynamicObject.getLong("realbalid");
                    // Keeps first-seen order and ignores null, non-positive and repeated IDs; for
                    // example [5, 5, 0, 7] gives [5, 7]. changedInvIds is filled here, before the
                    // query, so it can hold IDs that produce no arg.
                    if (realbalId != null && realbalId > 0 && !realbalIds.contains(realbalId)) {
                        realbalIds.add(realbalId);
                        // 记录实物余额ID
                        changedInvIds.add(realbalId);
                    }
                }
                if (realbalIds.isEmpty()) {
                    return new OperationResult();
                }

                // 查询实物余额，构建realbalId→arg映射
                QFilter filter = new QFilter("id", "in", realbalIds);
                Map<Long, Map<String, Object>> realbalId2Arg = new HashMap<>(realbalIds.size() * 2);
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                        MidwayOpenAuxptyTask.class.getName() + ".createBill.openauxpty",
                        "im_inv_realbalance", selectField, new QFilter[]{filter}, null)) {
                    RowMeta rowMeta = dataSet.getRowMeta();
                    String[] fieldNames = rowMeta.getFieldNames();
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        // Balances the query does not return are absent from the map and are
                        // dropped below.
                        realbalId2Arg.put(row.getLong("id"), buildArgFromRealBalRow(row, fieldNames));
                    }
                }

                // 按实物余额ID分组收集单据体行
                Map<Long, List<DynamicObject>> realbalId2EntryRows = new LinkedHashMap<>();
                for (DynamicObject dynamicObject : collection) {
                    Long realbalId = dynamicObject.getLong("realbalid");
                    // Form rows whose balance ID is zero or was not found produce no arg.
                    if (realbalId == null || realbalId == 0L || !realbalId2Arg.containsKey(realbalId)) {
                        continue;
                    }
                    // Groups form rows by balance ID in first-seen order. Rows for 5, 7, 5 give
                    // 5→[row1, row3] and 7→[row2], so there is one arg per balance.
                    realbalId2EntryRows.computeIfAbsent(realbalId, k -> new ArrayList<>()).add(dynamicObject);
                }

                // 构建args：每组数据赋予_after_rows
                for (Map.Entry<Long, List<DynamicObject>> entry : realbalId2EntryRows.entrySet()) {
                    Long realbalId = entry.getKey();
                    List<DynamicObject> entryRows = entry.getValue();

                    Map<String, Object> arg = realbalId2Arg.get(realbalId);
                    arg.put("_mode", "open");
                    // Each balance's queried fields are sent together with the raw form rows of
                    // its group under _after_rows, with mode "open".
                    arg.put("_after_rows", entryRows);
                    args.add(arg);
                }
            }

            // Without args no transfer runs, and an empty result is returned.
            if (args.isEmpty()) {
                return new OperationResult();
            }

            // 调用形态转换Service创建形态转换单
            IBillTransfer iBillTransfer = BillTransferFactory.getBillTransfer("realbalrpt_adjustbill_std_bt_s_b");
            return iBillTransfer.transfer(args);
        } catch (Exception e) {
            logger.error("创建形态转换单失败（辅助属性）", e);
            // An exception is turned into a failed result with a single error entry holding its
            // text, so doTask handles it like a transfer error and rolls back.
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
     * 根据实物余额实体识别查询时需要的所有基本字段
     *
     * @return 逗号分割的字段
     */
    private static String buildRealBalanceSelectField() {
        // Creates an empty object only to read the entity type and its property list.
        DynamicObjectType type = BusinessDataServiceHelper.newDynamicObject("im_inv_realbalance").getDynamicObjectType();
        DataEntityPropertyCollection properties = type.getProperties();
        StringBuilder sb = new StringBuilder();
        for (IDataEntityProperty prop : properties) {
            // 过滤子单据体
            if (prop instanceof EntryProp) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(prop.getName());
        }
        return sb.toString();
    }

    /**
     * 从实物余额查询结果Row构建Map&lt;String, Object&gt;类型的arg
     *
     * @param row        查询结果行
     * @param fieldNames 字段名数组
     * @return arg Map
     */
    private static Map<String, Object> buildArgFromRealBalRow(Row row, String[] fieldNames) {
        // Copies every queried column by name into a mutable map, so createBill can add its _mode
        // and related keys.
        Map<String, Object> arg = new HashMap<>(fieldNames.length * 2);
        for (String fieldName : fieldNames) {
            arg.put(fieldName, row.get(fieldName));
        }
        return arg;
    }

    /**
     * 保存产生的修改日志
     *
     * @param billIds   产生的形态转换单ID列表
     * @param pageCache 任务操作结果缓存
     * @param success   是否成功
     */
    private void saveLog(Set<Long> billIds, PageCache pageCache, boolean success) {
        // A cached recordId means an earlier call already saved a log; that record is reloaded and
        // overwritten instead of creating another.
        String recordId = pageCache.get("recordId");
        try {
            DynamicObject logObject = null;
            if (StringUtils.isEmpty(recordId)) {
                logObject = BusinessDataServiceHelper.newDynamicObject("im_midwaymodifyrecord");
                logObject.set("creator", UserServiceHelper.getCurrentUserId());
                logObject.set("createtime", new Date());
                // The bill number is the current epoch milliseconds as a string.
                logObject.set("billno", new Date().getTime() + "");
            } else {
                logObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(recordId), "im_midwaymodifyrecord");
            }
            logObject.set("traceid", RequestContext.get().getTraceId());
            // C on success, D on failure; the same code is used for each material row below.
            logObject.set("billstatus", success ? "C" : "D");

            DynamicObjectCollection materialEntry = formData.getDynamicObjectCollection(MATERIAL_ENTRY);

            // 物料变更表体
            DynamicObjectCollection matChgEntry = logObject.getDynamicObjectCollection("entryentity");
            // Cleared so a reloaded record does not accumulate material rows. Every form material
            // row is then logged, including rows without a material or without the mode flag.
            matChgEntry.clear();
            for (DynamicObject entryRow : materialEntry) {
                DynamicObject matChgRow = new DynamicObject(matChgEntry.getDynamicObjectType());
                // H for unopen mode, D for open mode.
                matChgRow.set("optype", MODE_UNOPEN_AUXPTY.equals(operateMode) ? "H" : "D");
                matChgRow.set("org", entryRow.get("org"));
                DynamicObject mat = entryRow.getDynamicObject(MATERIAL);
                if (mat != null) {
                    matChgRow.set("material", mat);
                }
                matChgRow.set("modifydate", new Date());
                matChgRow.set("materialstatus", success ? "C" : "D");
                matChgEntry.add(matChgRow);
            }

            // 生成单据表体
            if (billIds != null && !billIds.isEmpty()) {
                QFilter billFilter = new QFilter("id", "in", billIds);
                DynamicObject[] bills = BusinessDataServiceHelper.load("im_adjustbill", "id,billno",
                        new QFilter[]{billFilter});
                DynamicObjectCollection billChgEntry = logObject.getDynamicObjectCollection("newbillentity");
                for (DynamicObject bill : bills) {
                    DynamicObject billRow = new DynamicObject(billChgEntry.getDynamicObjectType());
                    billRow.set("billid", bill.getLong("id"));
                    billRow.set("createbillno", bill.getString("billno"));
                    billChgEntry.add(billRow);
                }
            }

            // 填充受影响的库存明细
            if (success) {
                // The affected inventory list is written only for a successful run.
                fillInvChgEntry(logObject);
            }

            OperationResult saveResult = SaveServiceHelper.saveOperate("im_midwaymodifyrecord",
                    new DynamicObject[]{logObject}, OperateOption.create());
            // A failed save is logged with all messages joined by "; ", and no recordId is cached.
            if (!saveResult.isSuccess()) {
                logger.error("保存中途修改基础数据记录日志失败（辅助属性）：{}, 详情：{}", saveResult.getMessage(),
                        saveResult.getAllErrorOrValidateInfo().stream()
                                .map(IOperateInfo::getMessage).collect(Collectors.joining("; ")));
                return;
            }
            // Caches the new record's key so later calls in the same page update this record.
            if (StringUtils.isEmpty(recordId) && logObject.getPkValue() != null) {
                pageCache.put("recordId", String.valueOf(logObject.getPkValue()));
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so doTask still publishes progress and result.
            logger.error("保存中途修改基础数据记录日志失败（辅助属性）", e);
        }
    }

    /**
     * 收集实物余额变动明细，填充到日志实体的表体中
     *
     * @param logObject 中途修改基础数据记录日志实体
     */
    private void fillInvChgEntry(DynamicObject logObject) {
        DynamicObjectCollection invChgEntry = logObject.getDynamicObjectCollection("chginventry");
        // Adds one row per ID in changedInvIds, skipping null and 0; the order follows the
        // HashSet's iteration, not the order in which IDs were recorded.
        for (Long invId : changedInvIds) {
            if (invId == null || invId == 0L) {
                continue;
            }
            DynamicObject invRow = new DynamicObject(invChgEntry.getDynamicObjectType());
            invRow.set("invid", invId);
            invChgEntry.add(invRow);
        }
    }
}
