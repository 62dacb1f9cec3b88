/*
 * Keeps a calculation's run status and running batch count in the distributed cache, keyed by its
 * calculation number, and copies progress and step results onto the log entity. processBalanceLog
 * moves the cached status onto the log together with an end time. updateBalanceLogRate and
 * updateBalanceInvEntryLog each load the log, change it and save it at once.
 */
package kd.scmc.im.business.balanceinv.util;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;
import kd.scmc.im.business.balanceinv.pojo.StepResult;

/**
 * 平衡利库运算日志：运行状态与运行中批次数在缓存中（键为运算编码），进度与步骤结果写入日志
 */
public class BalanceInvLogUtils {

    /**
     * This suffix is appended to the calculation number, so the batch count and the status use
     * different keys in the same cache; for example, CAL001 and CAL001balanceinvbatchnum.
     */
    private static final String BATCH_NUM_KEY = "balanceinvbatchnum";

    public static void setBalanceInvStatus(String calcNum, String status) {
        cache().put(calcNum, status);
    }

    public static String getBalanceInvStatus(String calcNum) {
        return cache().get(calcNum);
    }

    public static void initRunningBatchNum(String calcNum, int batchNum) {
        cache().put(calcNum + BATCH_NUM_KEY, String.valueOf(batchNum));
    }

    public static int getRunningBatchNum(String calcNum) {
        String batchNum = cache().get(calcNum + BATCH_NUM_KEY);
        // A missing key reads as 0 batches; a cached value that is not a number makes parseInt
        // throw.
        return batchNum == null ? 0 : Integer.parseInt(batchNum);
    }

    /**
     * 运算结束：日志记下最终状态与结束时间
     */
    public static void processBalanceLog(Long calLogId, String calcNum) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(calLogId, BalanceInvLogConstants.ENTITY_NUM);
        // With no cached status, the log keeps its stored status, but the end time is written
        // either way.
        String status = getBalanceInvStatus(calcNum);
        if (status != null) {
            log.set(BalanceInvLogConstants.STATUS, status);
        }
        log.set(BalanceInvLogConstants.END_TIME, TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    /**
     * 日志进度加上一个步骤的完成率
     */
    public static void updateBalanceLogRate(long id, int rate) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(id, BalanceInvLogConstants.ENTITY_NUM);
        // An unknown log id returns here without saving anything.
        if (log == null) {
            return;
        }
        // Rates accumulate: a stored 40 plus a step rate of 20 saves 60.
        log.set(BalanceInvLogConstants.RATE, log.getInt(BalanceInvLogConstants.RATE) + rate);
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    /**
     * 步骤日志分录记下步骤结果、信息、处理数据量与起止时间
     */
    public static void updateBalanceInvEntryLog(StepResult stepResult, long logEntryId) {
        // The header id is found first by querying on the entry id. The whole log is then loaded
        // so the entry can be changed and saved with it.
        DynamicObject logRow = QueryServiceHelper.queryOne(BalanceInvLogConstants.ENTITY_NUM, "id",
                new QFilter("entryentity.id", QCP.equals, logEntryId).toArray());
        if (logRow == null) {
            return;
        }
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logRow.get("id"), BalanceInvLogConstants.ENTITY_NUM);
        for (DynamicObject entry : log.getDynamicObjectCollection(BalanceInvLogConstants.ENTRY_ENTITY)) {
            // Only the entry with this id is changed; other step rows are saved as loaded.
            if (entry.getLong("id") == logEntryId) {
                entry.set(BalanceInvLogConstants.STEP_RESULT, stepResult.getStepResult());
                entry.set(BalanceInvLogConstants.MESSAGE, stepResult.getMessage());
                entry.set(BalanceInvLogConstants.PROCESS_DATA, stepResult.getProcessData());
                entry.set(BalanceInvLogConstants.START_TIME, stepResult.getStartTime());
                entry.set(BalanceInvLogConstants.END_TIME, stepResult.getEndTime());
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    private static DistributeSessionlessCache cache() {
        // Every method goes through this cache from BalanceInvExecuteHelper, so status and batch
        // count are visible wherever that cache is shared.
        return BalanceInvExecuteHelper.getDistributeSessionlessCache();
    }
}
