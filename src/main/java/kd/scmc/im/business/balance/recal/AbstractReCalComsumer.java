/*
 * Base for recalculation consumers. Subclasses implement doUpdate and pass id batches to
 * batchUpdate. batchUpdate re-runs the balance update for each batch in its own new transaction,
 * counts the ids that succeed, and tunes the size of the next batch. The batch size is the fixed
 * value from BalReCalCache when it is at least 500, and otherwise a self-adjusting size that
 * starts at 500. Progress is the number of finished items over a total, written together with a
 * growing log text to the task's cache entry.
 */
package kd.scmc.im.business.balance.recal;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.biz.balance.engine.BalanceUpdateManager;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 消费者
 */
abstract class AbstractReCalComsumer {
    private static final Log logger = LogFactory.getLog(AbstractReCalComsumer.class);
    private int direction = 1;
    private int fixBatch = 0;
    private int dyBatch = MIN_BATCH;
    private static final int MIN_BATCH = 500;
    private int batchStep = 400;
    /**
     * The very large starting time means the first measured batch can never reverse the direction.
     */
    private long batchTime = Integer.MAX_VALUE;
    // 总重算数量
    private int total = 100;
    // 已重算数量
    private int overCount = 0;
    private StringBuilder log = new StringBuilder();

    // 任务id
    private Long taskId;

    public Long getTaskId() {
        return taskId;
    }

    protected void setTotal(int total) {
        if (total > 0) {
            this.total = total;
        }
    }

    public AbstractReCalComsumer(Long taskId) {
        this.taskId = taskId;
        fixBatch = BalReCalCache.getBatchCount();
        succesCount = new AtomicInteger(0);
    }

    private AtomicInteger succesCount;
    protected StringBuilder errorMsg;

    public StringBuilder getErrorMsg() {
        return errorMsg == null ? new StringBuilder() : errorMsg;
    }

    abstract void doUpdate();

    protected void batchUpdate(Set<Object> ids, UpdateRule rule) {
        long t = System.currentTimeMillis();
        try (TXHandle tx = TX.requiresNew("BalanceUpdateManager-doReUpdate")) {
            try {
                BalanceUpdateManager.doReUpdate(ids, rule);
                // The count grows only when doReUpdate returns normally; a failing batch is logged
                // and rolled back without rethrowing, so later batches still run.
                succesCount.addAndGet(ids.size());
            } catch (Exception e1) {
                logger.error(e1);
                tx.markRollback();
            }
        }
        t = System.currentTimeMillis() - t;
        int size = ids.size();
        // The measured time includes opening the transaction and committing or rolling it back.
        updateBatchCount(size, t);
    }

    private void updateBatchCount(int size, long t) {
        // 批次固定时,不做调整
        if (fixBatch >= MIN_BATCH || size != dyBatch) {
            return;
        }
        // Because size equals dyBatch at this point, pt is simply t.
        long pt = t * dyBatch / size;
        // Trace: a batch of 500 taking 2000 ms gives batchTime 2000 and grows the next batch to
        // 900; if 900 then takes 4000 ms, the direction flips and the size drops back to 500.
        if (pt > batchTime) {
            direction *= -1;
        }
        batchTime = pt;
        dyBatch += batchStep * direction;
        dyBatch = dyBatch > MIN_BATCH ? dyBatch : MIN_BATCH;
        // At the floor of 500, the direction is reset so the size can only grow again.
        if (dyBatch == MIN_BATCH) {
            direction = 1;
        }
    }

    protected int getBatch() {
        return fixBatch >= MIN_BATCH ? fixBatch : dyBatch;
    }

    public int getSuccesCount() {
        return succesCount.get();
    }

    protected void addPercent(int percent, String msg) {
        // Each message is appended, and the whole accumulated log is rewritten to the cache on
        // every call.
        log.append("\r\n").append(percent).append("%-").append(msg);
        BalReCalCache.setTaskPercent(getTaskId(), percent, log.toString());
    }

    protected void addOverCount() {
        overCount++;
    }

    protected void addPercent(String msg) {
        // Integer division, for example 37 of 80 gives 46; setTotal ignores values of zero or
        // less, so total is never zero. The result is capped at 99, leaving 100 for the explicit
        // overload.
        int percent = overCount * 100 / total;
        percent = percent >= 100 ? 99 : percent;
        addPercent(percent, msg);
    }
}
