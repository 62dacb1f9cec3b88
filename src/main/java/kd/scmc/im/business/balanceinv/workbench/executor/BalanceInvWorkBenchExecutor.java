/*
 * Runs a balance-inventory calculation for one balancing org, scheme and list of requirement entry
 * ids. execute validates the request, saves a calculation log with one entry per preparation step
 * and returns the log id before any calculation is done. On a pool thread, the preparation steps
 * then run one by one. Next, the entries are grouped by material into batches, and each batch's
 * parameters are cached under a batch key that is published to a message queue. The thread then
 * polls the shared status until the batches finish, fail or time out. executeOneBatch is the
 * consumer side: it rebuilds a context from one batch's parameters and runs that batch's step
 * entries.
 */
package kd.scmc.im.business.balanceinv.workbench.executor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.steps.IBalanceInventoryStep;
import kd.scmc.im.business.balanceinv.util.BalanceInvLogUtils;

/**
 * 平衡执行主类
 */
public class BalanceInvWorkBenchExecutor {
    private static final Log logger = LogFactory.getLog(BalanceInvWorkBenchExecutor.class);

    /**
     * Values of the step table's calctype field: preparation steps (B) appear once in the log, and
     * execution steps (C) are repeated for every batch.
     */
    public static final String TYPE_PREPARE = "B";
    public static final String TYPE_EXECUTE = "C";

    /**
     * Threshold for closing a batch in getGroupedEntryIds; a batch can end up larger than this.
     */
    public static int BATCH_SIZE = 1000;

    public static final String IM_BALANCEINV_STEP = "im_balanceinv_step";
    /**
     * Largest number of requirement entry ids one execute call accepts; it is checked before
     * anything is saved.
     */
    public static int MAXSIZE = 100000;

    /**
     * State for a single run; execute sets it before submitting the task, and the pool thread
     * reads it later.
     */
    private Long balanceOrgId;
    private Long balanceInvSchemeId;
    private List<Long> requireEntryIds;

    /**
     * Key shared by the run status, the running-batch counter and the cache entries of this run.
     */
    private String calculateNum;

    private Long calLogId;

    /**
     * Time in seconds that waitForEnd keeps polling before it marks the run as failed.
     */
    public static int OUT_TIME = 3600;// 默认延时1h

    /**
     * Returns the log id at once; the calculation continues asynchronously. calculateNum must
     * exist before the log is built, because the log stores it. A null list fails in limitCheck on
     * size().
     */
    public Long execute(Long balanceOrgId, Long balanceInvSchemeId, List<Long> requireEntryIds) {
        limitCheck(requireEntryIds);
        this.balanceOrgId = balanceOrgId;
        this.balanceInvSchemeId = balanceInvSchemeId;
        this.requireEntryIds = requireEntryIds;

        BalanceInvExecuteHelper.checkLicense();
        this.calculateNum = BalanceInvExecuteHelper.genCalculateNum();

        // 创建计算日志
        this.calLogId = buildBalanceInvLog();

        asynExecute();
        return calLogId;
    }

    private void limitCheck(List<Long> requireEntryIds) {
        // Strictly greater: a list of exactly MAXSIZE ids passes.
        if (requireEntryIds.size() > MAXSIZE) {
            throw new KDBizException(
                    ResManager.loadKDString("接口请求批量最大不能超过10万。", "BalanceInvWorkBenchExecutor_0", "scmc-im-business"));
        }
    }

    private void asynExecute() {
        SCMCThread defaultThreadPool = SCMCThread.getDefault();

        defaultThreadPool.execute(() -> {
            long start = System.currentTimeMillis();
            logger.info("平衡利库运算开始，运算编码：" + this.calculateNum);

            // Stays 0 when preparation fails, so the metric then reports no data.
            int entryCount = 0;

            BalanceInvContext ctx = this.buildContext();

            DLock mutexDLock = this.getMutexDLock();
            ctx.setLock(mutexDLock);

            try {

                // Set before preparation because waitForEnd keeps polling only while the status
                // still reads running.
                BalanceInvLogUtils.setBalanceInvStatus(calculateNum, BalanceInvLogConstants.STATUS_RUNNING);

                if (this.prepareExecute()) {
                    entryCount = ctx.getEntryIds().size();
                    // Uses the entry ids held by the context, not the requireEntryIds field.
                    List<List<Long>> entryIdGrouped = getGroupedEntryIds(ctx.getEntryIds(),BATCH_SIZE);
                    this.calculationExecute(ctx, entryIdGrouped);

                    // Blocks this pool thread until the queue consumers finish, so the cleanup in
                    // finally only runs after the batches.
                    this.waitForEnd();
                }

            } finally {

                // Read before processBalanceLog so that the metric records the final status of the
                // run.
                String status = BalanceInvLogUtils.getBalanceInvStatus(this.calculateNum);

                BalanceInvLogUtils.processBalanceLog(calLogId, calculateNum);
                // Cleanup runs on every outcome, including exceptions. It releases the workbench
                // mutex and the org lock, and removes the cache keys.
                MutexHelper.release("im_balance_workbenches", "balanceinv", String.valueOf(ctx.getBalanceOrgId()));
                mutexDLock.unlock();
                this.clear();
                ctx.release();

                long cost = System.currentTimeMillis() - start;

                Map<String, String> metrics = new HashMap<>();
                metrics.put("cost", String.valueOf(cost));
                metrics.put("calnum", calculateNum);
                metrics.put("status", status);
                metrics.put("dataCount", String.valueOf(entryCount));
                BizMetricsServiceHelper.record("im", "im_balance_workbenches", "im_balanceinvcal", new Date(), metrics,
                        0.0D);
            }

        });

    }

    /**
     * Checks every 2 seconds. A status other than running (for example a failure set by a batch)
     * ends the wait unchanged. A running-batch count of 0 or less marks the run as successful.
     * With OUT_TIME 3600 the loop makes about 1800 checks before it sets the failure status. An
     * interrupt is only logged, and polling continues.
     */
    private void waitForEnd() {
        long startTime = System.currentTimeMillis();

        long endTime;
        do {
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                logger.error(e);
            }
            int runningBatchNum = BalanceInvLogUtils.getRunningBatchNum(this.calculateNum);
            String planLogStatus = BalanceInvLogUtils.getBalanceInvStatus(this.calculateNum);
            // The status is checked before the count, so a failure reported by any batch is kept
            // even when the count has reached zero.
            if (!BalanceInvLogConstants.STATUS_RUNNING.equals(planLogStatus)) {
                return;
            }
            if (runningBatchNum <= 0) {
                BalanceInvLogUtils.setBalanceInvStatus(this.calculateNum, BalanceInvLogConstants.STATUS_SUCCESS);
                return;
            }
            endTime = System.currentTimeMillis();
        } while (endTime - startTime <= OUT_TIME * 1000L);
        // 超时置为失败状态
        BalanceInvLogUtils.setBalanceInvStatus(this.calculateNum, BalanceInvLogConstants.STATUS_FAIL);
    }

    /**
     * Gives each batch its log entries, its cached parameters and one queue message.
     */
    private void calculationExecute(BalanceInvContext context, List<List<Long>> entryIdGrouped) {
        int batchSize = entryIdGrouped.size();

        // 初始化批次号，标记运行中的批次数量
        BalanceInvLogUtils.initRunningBatchNum(this.calculateNum, batchSize);
        // With zero batches the counter starts at 0, so the first check in waitForEnd marks the
        // run as successful.
        if (batchSize == 0) {
            return;
        }

        // 创建计算日志模板，key:批次，value:流程
        Map<Integer, List<Long>> batchLogMap = addBatchLog(batchSize);
        //计算完成率
        int batchRate = 89 / batchSize;

        for (Map.Entry<Integer, List<Long>> batchLogEntry : batchLogMap.entrySet()) {
            Integer batch = batchLogEntry.getKey();
            List<Long> logEntryIds = batchLogEntry.getValue();
            // Batch numbers from addBatchLog start at 1, so batch n takes the group at index n-1.
            List<Long> entryIds = entryIdGrouped.get(batch - 1);
            Map<String, Object> param = this.buildBatchParam(context, logEntryIds, entryIds,batchRate);
            String batchKey = context.getCalcNum() + "batch" + batch;
            // Cached before publishing, so a consumer that receives the key can already find the
            // parameters.
            this.cacheBatchParam(param, batchKey);
            sendBalanceInvCalMsg(batchKey);
        }
    }

    /**
     * A publisher is opened for each message and closed in finally, even if publish throws.
     */
    private void sendBalanceInvCalMsg(String batchKey) {
        MessagePublisher pub = MQFactory.get().createSimplePublisher("scmc",
                "kd.scmc.im.balanceinvcal_queue");
        try {
            pub.publish(batchKey);
        } finally {
            pub.close();
        }
    }

    /**
     * The keys must match the ones buildBatchContext and executeOneBatch read back; rate is this
     * batch's share of the progress.
     */
    private Map<String, Object> buildBatchParam(BalanceInvContext ctx, List<Long> logEntryIds, List<Long> entryIds,int batchRate) {
        Map<String, Object> param = new HashMap<>(10);
        param.put("balanceorgid", this.balanceOrgId);
        param.put("balanceinvschemeid", this.balanceInvSchemeId);
        param.put("calculatenum", this.calculateNum);
        param.put("callogid", this.calLogId);
        param.put("logentryids", logEntryIds);
        param.put("entryids", entryIds);
        param.put("matchdetailid", ctx.getMatchDetailId());
        param.put("debugmode", ctx.getDebugMode());
        param.put("rate", batchRate);
        return param;
    }

    private void cacheBatchParam(Map<String, Object> params, String batchKey) {
        // 批次需求单据id放到缓存
        DistributeSessionlessCache sessionLessCache = BalanceInvExecuteHelper.getDistributeSessionlessCache();
        sessionLessCache.put(batchKey, SerializationUtils.toJsonString(params));
    }

    /**
     * Loads the execution steps ordered by step and adds size × stepCount entries to the saved
     * log. The ids are generated in advance so they can be returned per batch. Example: 2 batches
     * with 3 steps use 6 ids, mapped as {1:[id0,id1,id2], 2:[id3,id4,id5]}.
     */
    private Map<Integer, List<Long>> addBatchLog(int size) {
        QFilter filter = new QFilter("calctype", QCP.equals, TYPE_EXECUTE);
        DynamicObjectCollection stepCol = QueryServiceHelper.query(this.getClass().getName(), IM_BALANCEINV_STEP,
                "id,step,name,implclass", filter.toArray(), "step");
        String selector = "entryentity.id,entryentity.seq,entryentity.calstep,entryentity.calstep.implclass";
        DynamicObject calcLogInfo = BusinessDataServiceHelper.loadSingle(this.calLogId, BalanceInvLogConstants.ENTITY_NUM, selector);
        DynamicObjectCollection logEntries = calcLogInfo.getDynamicObjectCollection(BalanceInvLogConstants.ENTRY_ENTITY);


        long[] ids = DB.genGlobalLongIds(size * stepCol.size());
        int index = 0;
        Map<Integer, List<Long>> logEntryIdMap = new HashMap<>(size);
        for (int i = 1; i <= size; i++) {

            for (DynamicObject stepInfo : stepCol) {

                long logEntryId = ids[index];
                Long stepId = stepInfo.getLong("id");

                DynamicObject logEntry = logEntries.addNew();
                logEntry.set("id", logEntryId);
                logEntry.set(BalanceInvLogConstants.CAL_STEP, stepId);
                // seq is the collection size after the add, so numbering continues after the
                // preparation entries.
                logEntry.set("seq", logEntries.size());

                logEntryIdMap.computeIfAbsent(i, k -> new ArrayList<>()).add(logEntryId);

                index++;
            }
        }
        SaveServiceHelper.save(new DynamicObject[] { calcLogInfo });
        return logEntryIdMap;
    }

    /**
     * Ids are grouped by material in a HashSet, which drops duplicates. A material with at least
     * batchSize entries becomes a batch of its own. Smaller materials are added to a running list
     * that closes once it reaches batchSize. With batchSize 1000, 900 pending ids plus a material
     * with 500 ids give a batch of 1400. HashMap order decides which materials share a batch. Ids
     * the query does not return are left out.
     */
    private List<List<Long>> getGroupedEntryIds(List<Long> entryIds,int batchSize) {
        //根据物料groupby
        QFilter filter = new QFilter("billentry.id", QCP.in, entryIds);
        Map<Long, Set<Long>> groupedEntryIdMap = new HashMap<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_requirapplybill", "billentry.id,billentry.materialmasterid", filter.toArray(), "")) {
            for (Row row : dataSet) {
                Long materialId = row.getLong("billentry.materialmasterid");
                Long entryId = row.getLong("billentry.id");
                groupedEntryIdMap.computeIfAbsent(materialId, k -> new HashSet<>()).add(entryId);
            }
        }

        // 分批次
        List<List<Long>> groupList = new ArrayList<>(16);
        // The parameter is reused as the accumulator; the ids passed in are not read again.
        entryIds = new ArrayList<>(16);
        //相同物料超过batchsize的单独成立一批次
        for (Map.Entry<Long, Set<Long>> idEntry : groupedEntryIdMap.entrySet()) {
            if (idEntry.getValue().size() >= batchSize) {
                groupList.add(new ArrayList<>(idEntry.getValue()));
                continue;
            }

            entryIds.addAll(idEntry.getValue());
            if (entryIds.size() >= batchSize) {
                groupList.add(entryIds);
                entryIds = new ArrayList<>(16);
            }
        }

        if (!entryIds.isEmpty()) {
            groupList.add(entryIds);
        }
        return groupList;
    }

    /**
     * At this point the log holds only the preparation entries, because addBatchLog runs later.
     * Each successful step adds 10 / entryCount to the progress: 3 steps add 3 each. The first
     * failing step stops the preparation. Only result B sets the failure status; other failures
     * leave the status as it was.
     */
    private boolean prepareExecute() {
        String selector = "id,entryentity.id,entryentity.calstep.implclass";
        DynamicObjectCollection entries = QueryServiceHelper.query(BalanceInvLogConstants.ENTITY_NUM, selector,
                new QFilter("id", QCP.equals, calLogId).toArray());

        // No entries means no steps to run, so no batches are created.
        if (entries == null || entries.isEmpty()){
            return false;
        }
        int rate = 10 / entries.size();
        for (DynamicObject entry : entries) {
            StepResult stepResult = this.executeStep(entry);
            if (!stepResult.isSuccess()) {
                if (BalanceInvLogConstants.STEP_RESULT_B.equals(stepResult.getStepResult())) {
                    BalanceInvLogUtils.setBalanceInvStatus(this.calculateNum, BalanceInvLogConstants.STATUS_FAIL);
                }
                return false;
            }
            BalanceInvLogUtils.updateBalanceLogRate(entry.getLong("id"), rate);
        }
        return true;
    }

    private StepResult executeStep(DynamicObject entry) {
        String implClass = entry.getString("entryentity.calstep.implclass");
        // The step class is taken from the step definition and instantiated by name; execute
        // receives no arguments.
        IBalanceInventoryStep step = TypesContainer.createInstance(implClass);
        StepResult stepResult = step.execute();
        // The result is recorded on the log entry row, while the progress updates in the callers
        // use the log header id.
        BalanceInvLogUtils.updateBalanceInvEntryLog(stepResult, entry.getLong("entryentity.id"));
        return stepResult;
    }

    /**
     * Builds and saves the log header and one entry per preparation step, in step order with seq
     * 1..n. Entry ids are assigned when the log is saved.
     */
    private Long buildBalanceInvLog() {
        DynamicObject calcLogInfo = BusinessDataServiceHelper.newDynamicObject(BalanceInvLogConstants.ENTITY_NUM);

        calcLogInfo.set(BalanceInvLogConstants.BALANCE_ORG, this.balanceOrgId);
        calcLogInfo.set(BalanceInvLogConstants.SCHEME, this.balanceInvSchemeId);
        calcLogInfo.set(BalanceInvLogConstants.CAL_NUM, this.calculateNum);

        // 计算状态
        calcLogInfo.set(BalanceInvLogConstants.STATUS, BalanceInvLogConstants.STEP_RESULT_A);// 初始化状态

        calcLogInfo.set(BalanceInvLogConstants.START_TIME, TimeServiceHelper.now());

        RequestContext requestContext = RequestContext.get();

        calcLogInfo.set(BalanceInvLogConstants.EXECUTOR, requestContext.getCurrUserId());
        String loginIP = requestContext.getLoginIP();
        // Cuts the login IP to at most 50 characters; an empty or null value is stored unchanged.
        if (!StringUtils.isEmpty(loginIP) && loginIP.length() > 50) {
            loginIP = loginIP.substring(0, 50);
        }
        calcLogInfo.set(BalanceInvLogConstants.EXECUTE_IP, loginIP);

        // 予处理
        QFilter filter = new QFilter("calctype", QCP.equals, TYPE_PREPARE);
        DynamicObjectCollection stepCol = QueryServiceHelper.query(this.getClass().getName(), IM_BALANCEINV_STEP,
                "id,step,name,implclass", filter.toArray(), "step");

        DynamicObjectCollection logEntries = calcLogInfo.getDynamicObjectCollection(BalanceInvLogConstants.ENTRY_ENTITY);

        for (DynamicObject stepInfo : stepCol) {

            Long stepId = stepInfo.getLong("id");

            DynamicObject logEntry = logEntries.addNew();
            logEntry.set(BalanceInvLogConstants.CAL_STEP, stepId);
            logEntry.set("seq", logEntries.size());
        }
        Object[] logArr = SaveServiceHelper.save(new DynamicObject[] { calcLogInfo });

        // The first saved object is the only one passed in, so its id is this run's log id.
        return ((DynamicObject) logArr[0]).getLong("id");
    }

    private void clear() {
        DistributeSessionlessCache sessionLessCache = BalanceInvExecuteHelper.getDistributeSessionlessCache();
        // Removes the status and running-batch keys of this run.
        sessionLessCache.remove(this.calculateNum);
        sessionLessCache.remove(this.calculateNum + "balanceinvbatchnum");
    }

    private BalanceInvContext buildContext() {
        BalanceInvContext ctx = BalanceInvContext.get();
        ctx.setEntryIds(this.requireEntryIds);
        ctx.setSchemeId(this.balanceInvSchemeId);
        ctx.setBalanceOrgId(this.balanceOrgId);
        ctx.setCalcNum(this.calculateNum);
        return ctx;
    }

    // 平衡利库锁
    private DLock getMutexDLock() {
        StringBuilder lockDescription = new StringBuilder();
        String balanceInvMsg = ResManager.loadKDString("平衡利库","BalanceInvStepExecutor_0","scmc-im-business");
        lockDescription.append(balanceInvMsg);
        lockDescription.append("-").append(this.balanceOrgId);
        // One lock per balancing org: runs for the same org share the key "balnaceinv-" plus the
        // org id.
        return DLock.create("balnaceinv-" + this.balanceOrgId, lockDescription.toString());
    }

    /**
     * Runs one batch's execution-step entries ordered by step. Each successful step adds batchRate
     * / entryCount to the progress: 29 split over 3 steps adds 9 each. The first failure sets the
     * whole run's status to failed, which makes waitForEnd stop waiting. The context is released
     * in every case.
     */
    public void executeOneBatch(Map<String,Object> param){

        BalanceInvContext ctx = buildBatchContext(param);

        try {

            List<Long> logEntryIds = (List<Long>) param.get("logentryids");
            String selector = "id,entryentity.id,entryentity.calstep.implclass";
            QFilter filter = new QFilter("entryentity.id", QCP.in, logEntryIds);
            DynamicObjectCollection entries = QueryServiceHelper.query(BalanceInvLogConstants.ENTITY_NUM, selector,
                    filter.toArray(),"entryentity.calstep.step");
            int batchRate = (int) param.get("rate");
            int rate = batchRate / entries.size();
            for (DynamicObject entry : entries) {
                StepResult stepResult = this.executeStep(entry);
                if (!stepResult.isSuccess()) {
                    BalanceInvLogUtils.setBalanceInvStatus(ctx.getCalcNum(), BalanceInvLogConstants.STATUS_FAIL);
                    return;
                }
                BalanceInvLogUtils.updateBalanceLogRate(entry.getLong("id"), rate);
            }
        } finally {
            ctx.release();
        }

    }

    private BalanceInvContext buildBatchContext(Map<String,Object> param){
        BalanceInvContext ctx =  BalanceInvContext.get();
        // The ids are parsed from toString, so any numeric type in the parameter map is accepted.
        ctx.setBalanceOrgId(Long.parseLong(param.get("balanceorgid").toString()));
        Long schemeId = Long.parseLong(param.get("balanceinvschemeid").toString());
        ctx.setSchemeId(schemeId);
        DynamicObject balanceSchemeInfo = BalanceInvExecuteHelper.getBalanceSchemeInfo(schemeId);
        BalanceInventoryScheme balanceInventoryScheme = new BalanceInventoryScheme(balanceSchemeInfo);
        ctx.setScheme(balanceInventoryScheme);
        List<Long> entryIds = (List<Long>) param.get("entryids");
        ctx.setEntryIds(entryIds);
        ctx.setCalcNum((String) param.get("calculatenum"));
        ctx.setDebugMode((Boolean) param.get("debugmode"));
        ctx.setMatchDetailId((Long) param.get("matchdetailid"));

        // The material set is built from this batch's entry ids only, under the loaded scheme.
        Set<Long> materialIdSet = BalanceInvExecuteHelper.getDemandMaterialIdSet("pm_requirapplybill",balanceInventoryScheme,entryIds);
        ctx.setMaterialIdSet(materialIdSet);
        return ctx;
    }

}
