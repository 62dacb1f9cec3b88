/*
 * Static helpers over the "im" app cache for recalculation state: per-task running flags, a start
 * period keyed by start date, one global progress entry, per-task progress entries and a shared
 * batch size. Progress is stored as a JSON string with percent and text keys. Reading a blank or
 * missing entry returns a new object with percent 0 and a placeholder text, never null. Each key
 * is a fixed prefix followed by a task id or the date in milliseconds.
 */
package kd.scmc.im.business.balance.recal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class BalReCalCache {
    private static final IAppCache CACHE = AppCache.get("im");
    public static final String PERCENT = "percent";
    public static final String TEXT = "text";

    // 重算进度
    private static final String KEY_SENT_TASK = "im_bal_sent_task";
    // 详细日志缓存
    private static final String KEY_TASK_INFO = "im_bal_task_info";
    // 执行中任务缓存
    private static final String KEY_IS_RUNNING = "im_bal_is_running";
    // 存储批次量缓存
    private static final String KEY_BATCH_COUNT = "im_bal_batch_count";
    // 存储任务开始日期
    private static final String KEY_START_DATE = "im_bal_start_date";


    public static void setRunning(Object taskId) {
        // isRunning only checks that some value is present; the stored "1" itself is never read.
        CACHE.put(KEY_IS_RUNNING + taskId, "1");
    }

    public static void removeRunning(Object taskId) {
        CACHE.remove(KEY_IS_RUNNING + taskId);
    }

    public static boolean isRunning(Object taskId) {
        return CACHE.get(KEY_IS_RUNNING + taskId, String.class) != null;
    }

    public static void setStartDate(Date start, Long startPeriod) {
        // The key uses epoch milliseconds, so a lookup must pass a Date with exactly the same
        // millisecond.
        CACHE.put(KEY_START_DATE + start.getTime(), startPeriod);
    }

    public static Long getStartDate(Date start) {
        return (Long)CACHE.get(KEY_START_DATE + start.getTime(), Long.class);
    }

    public static JSONObject getTaskInfo(Object taskId) {
        String key = KEY_TASK_INFO + taskId;
        return getPercentInfo(key);
    }

    public static void clearTaskPercent(Object taskId) {
        String key = KEY_TASK_INFO + taskId;
        CACHE.remove(key);
    }

    public static void setTaskPercent(Object taskId, int percent, String text) {
        String key = KEY_TASK_INFO + taskId;
        setPercent(key, percent, text);
    }

    public static JSONObject getReCalPercent() {
        return getPercentInfo(KEY_SENT_TASK);
    }

    private static JSONObject getPercentInfo(String key) {
        String value = CACHE.get(key, String.class);
        JSONObject data = null;
        // A blank string is treated the same as a missing entry.
        if (StringUtils.isNoneBlank(value)) {
            data = JSON.parseObject(value);
        } else {
            data = new JSONObject();
            data.put(PERCENT, 0);
            data.put(TEXT, "cache not find");
        }
        return data;
    }

    public static void setReCalPercent(int percent, String text) {
        setPercent(KEY_SENT_TASK, percent, text);
    }

    private static void setPercent(String key, int percent, String text) {
        JSONObject data = new JSONObject();
        data.put(PERCENT, percent);
        data.put(TEXT, text);
        // Each write replaces the whole entry, so text from earlier writes is not kept unless the
        // caller includes it.
        CACHE.put(key, data.toJSONString());
    }

    public static void setReCalPercent(int count, int total, String text) {
        // Integer division, for example 3 of 8 gives 37; total must not be zero.
        int percent = count * 100 / total;
        setReCalPercent(percent, text);
    }

    public static int getBatchCount() {
        Integer count = CACHE.get(KEY_BATCH_COUNT, Integer.class);
        if (count == null) {
            // With no stored value the result is 1000, which is at least 500, so consumers use a
            // fixed batch of 1000 instead of dynamic sizing.
            return 1000;
        }
        return count;
    }

    public static void setBatchCount(int batchCount) {
        // Storing a value below 500 makes consumers fall back to their self-adjusting batch size.
        CACHE.put(KEY_BATCH_COUNT, batchCount);
    }

    /**
     * @return IAppCache
     */
    @SdkDeprecated
    public static IAppCache getImAppCache() {
        return CACHE;
    }
}
