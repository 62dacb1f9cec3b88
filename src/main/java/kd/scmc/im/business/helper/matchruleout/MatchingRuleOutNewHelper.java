/*
 * Runs rule-based automatic stock matching for outbound bill entries, either from the selected
 * rows of a form view or directly on a bill data object. The view path shows a loading hint, asks
 * a handler for the match result, and either applies it at once or leaves it unapplied when the
 * handler reports a confirmation. confirmCallBack handles a message box close by reading the saved
 * result back from its custom value, then applies it on Yes or restores the page cache backup
 * otherwise. The data-object path first resolves the entry rows, including entries nested under a
 * parent entry, and applies results without any prompt. Both paths report timing through the
 * business metrics helper.
 */
package kd.scmc.im.business.helper.matchruleout;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 自动匹配规则出库
 */
public class MatchingRuleOutNewHelper {

    private static final Log log = LogFactory.getLog(MatchingRuleOutNewHelper.class);

    /**
     * 根据视图中的选中行执行自动匹配规则出库
     */
    public static void execMatchingFromView(IFormPlugin formPlugin, String formid, String entry, String operatekey,
                                            IFormView view, List<Integer> selectRows) {
        // Returning here, before the loading hint and the try block, means no metrics are recorded
        // for an empty selection; it also keeps selectRows non-null for the size() call in the
        // finally block.
        if (selectRows == null || selectRows.isEmpty()) {
            return;
        }

        // 显示正在匹配的标志
        String msg = ResManager.loadKDString("正在匹配库存，请稍候。", "ImBillEditPlugin_35", "scmc-im-formplugin");
        LocaleString info = new LocaleString(msg);
        view.showLoading(info);

        // 开始匹配库存
        long startTime = System.currentTimeMillis();
        // The finally block always hides the loading hint and records timing, even when matching
        // throws.
        try {
            // 得到匹配结果
            MatchingRuleOutHandler handler = new MatchingRuleOutHandlerFromView(formPlugin, formid, entry, operatekey,
                    view, selectRows);
            List<Map<String, Object>> entryInfoList = handler.getMatchingResult();

            // An empty result applies nothing and shows no prompt.
            if (!entryInfoList.isEmpty()) {
                // 显示释放库存提示并且处理匹配结果
                if (!handler.showConfirmIfNeed(entryInfoList)) {
                    MatchingRuleOutCallBack.handleEntry(view, formid, entry, operatekey, selectRows, entryInfoList);
                }
            }

        } finally {
            view.hideLoading();
            // 记录匹配出库的耗时场景，耗时超过5秒时才记录
            long elapsed = System.currentTimeMillis() - startTime;
            // Only runs longer than 5000 ms are recorded: 4200 ms gives false and nothing is sent,
            // while 6000 ms gives true.
            boolean needRecord = elapsed > 5 * 1000;
            Map<String, String> metricsLabels = new HashMap<>();
            metricsLabels.put("service", "MatchingRuleOutNewHelper");
            metricsLabels.put("method", "execMatchingFromView");
            metricsLabels.put("formid", formid);
            metricsLabels.put("entry", entry);
            metricsLabels.put("operatekey", operatekey);
            // dataCount is the number of selected rows, not the number of matched entries.
            metricsLabels.put("dataCount", String.valueOf(selectRows.size()));
            metricsLabels.put("cost", String.valueOf(elapsed));
            recordExecMatchingMetrics(needRecord, metricsLabels);
        }
    }

    /**
     * Does nothing unless needRecord is true. Metrics failures are logged and swallowed, so an
     * error here cannot escape the caller's finally block and replace an exception thrown by the
     * matching itself.
     */
    public static void recordExecMatchingMetrics(boolean needRecord, Map<String, String> metricsLabels) {
        if (!needRecord) {
            return;
        }
        try {
            BizMetricsServiceHelper.bizMetrics("im_matchrule", new Date(), metricsLabels, 1.0);
        } catch (Exception ex) {
            log.error("BizMetrics record error for execMatchingFromView", ex);
        }
    }

    /**
     * 自动匹配策略，确认回调
     */
    public static void confirmCallBack(IFormView view, MessageBoxClosedEvent e) {

        // 从确认框的自定义参数中取出匹配结果
        String customValue = e.getCustomVaule();
        // With an empty custom value nothing happens, and the page cache is not reset either.
        if (StringUtils.isNotEmpty(customValue)) {
            // The result is read back as a raw Map, so the casts below are unchecked and rely on
            // the keys formid, entry, operatekey, selectRows and entryInfoList having been written
            // with those types.
            Map matchResult = SerializationUtils.fromJsonString(customValue, Map.class);

            List<Map<String, Object>> entryInfoList = (List<Map<String, Object>>) matchResult.get("entryInfoList");
            // A missing or empty entryInfoList leaves the result unapplied and the cache
            // unchanged, even on No.
            if (entryInfoList != null && !entryInfoList.isEmpty()) {
                // 从确认对话框点击的是否，返回的Result
                MessageBoxResult result = e.getResult();
                // 用户选择了是，同意释放库存
                if (result.equals(MessageBoxResult.Yes)) {
                    String formid = (String) matchResult.get("formid");
                    String entry = (String) matchResult.get("entry");
                    String operatekey = (String) matchResult.get("operatekey");
                    List<Integer> selectRows = (List<Integer>) matchResult.get("selectRows");
                    MatchingRuleOutCallBack.handleEntry(view, formid, entry, operatekey, selectRows, entryInfoList);

                } else {
                    // 用户选择了否，重置缓存，可以进行下次的操作
                    MatchingRuleOutPageCache.resetMatchInfoPageCache(view);
                }
            }
        }
    }

    /**
     * 获取自动匹配规则出库的库存匹配结果-静态实体
     */
    @SdkDeprecated
    public static List<Map<String, Object>> getMatchingResultFromDynobj(String formid, String entry, String operatekey,
                                                                        DynamicObject billDynObj, DynamicObjectCollection entriesDynObj) {

        MatchingRuleOutHandler handler = new MatchingRuleOutHandlerFromDynobj(formid, entry, operatekey, billDynObj,
                entriesDynObj);
        return handler.getMatchingResult();
    }

    /**
     * 自动匹配策略，即时版
     */
    public static void matchRuleOutForDynamicObj(String formId, String entry, String operateKey,
                                                 DynamicObject billDynObj) {

        // 这里需要判断是否有嵌套的二级分录，有时为一级分录
        DynamicObjectCollection entriesDynObj = getEntriesDynObj(formId, billDynObj, entry);
        // A nested entry with no child rows comes back as null, so both cases end here without
        // matching or metrics.
        if (entriesDynObj == null || entriesDynObj.isEmpty()) {
            return;
        }

        // 记录匹配耗时和数据量
        long startTime = System.currentTimeMillis();
        // The measured cost covers only computing the match, not applying it to the bill.
        List<Map<String, Object>> entryInfoList = getMatchingResultFromDynobj(formId, entry, operateKey, billDynObj,
                entriesDynObj);
        long cost = System.currentTimeMillis() - startTime;

        Map<String, String> labels = new HashMap<>();
        labels.put("dataCount", String.valueOf(entriesDynObj.size()));
        labels.put("cost", String.valueOf(cost));
        // Unlike the view path, this metric is recorded on every call, whatever the duration.
        BizMetricsServiceHelper.record("scmc", "MatchingRuleOutNewHelper", "matchRuleOutForDynamicObj", new Date(),
                labels, 1.0);

        if (!entryInfoList.isEmpty()) {
            // 将匹配结果直接设置到单据上，不提示
            MatchingRuleOutCallBack.handleEntryForDynamicObj(formId, entry, operateKey, billDynObj, entryInfoList);
        }
    }

    /**
     * Returns the rows of the given entry. For an entry nested under another entry, it gathers the
     * child rows of every parent row into a new collection in parent order; for example, parent A
     * with rows A1 and A2, parent B with none and parent C with C1 yields A1, A2, C1. A nested
     * entry with no rows gives null, while a top-level entry returns the bill's own collection as
     * read.
     */
    public static DynamicObjectCollection getEntriesDynObj(String formId, DynamicObject billDynObj, String entry) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
        // The entry key must name an entry entity of formId's metadata, because the result is cast
        // to EntryType and dereferenced with no check.
        EntryType entryType = (EntryType) mainEntityType.getAllEntities().get(entry);

        // 判断当前分录是否为二级分录
        DynamicObjectCollection result;
        if (entryType.getParent() instanceof EntryType) {
            // 获取二级分录的数据
            String parentEntryKey = entryType.getParent().getName();// 一级分录的key
            DynamicObjectCollection parentEntries = billDynObj.getDynamicObjectCollection(parentEntryKey);
            if (parentEntries == null || parentEntries.isEmpty()) {
                return null;
            }

            result = new DynamicObjectCollection();
            for (DynamicObject parentRow : parentEntries) {
                DynamicObjectCollection subEntries = parentRow.getDynamicObjectCollection(entry);
                if (subEntries == null || subEntries.isEmpty()) {
                    continue;
                }

                for (DynamicObject subRow : subEntries) {
                    result.add(subRow);
                }
            }

            if (result.isEmpty()) {
                return null;
            }
        } else {
            // 普通的一级分录
            result = billDynObj.getDynamicObjectCollection(entry);
        }
        return result;
    }

    /**
     * Uses the same parent-type test as getEntriesDynObj, so both agree on which entries count as
     * nested.
     */
    public static boolean isSubEntry(String formId, String entry) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
        EntryType entryType = (EntryType) mainEntityType.getAllEntities().get(entry);

        // 判断当前分录是否为二级分录
        if (entryType.getParent() instanceof EntryType) {
            return true;
        }
        return false;
    }

    public static void addSubEntryRow(String entry, DynamicObject subRow, int insertPos, DynamicObject newRow) {
        // insertPos indexes the child collection of subRow's own parent row, not the flattened
        // list built by getEntriesDynObj.
        DynamicObject parentRow = (DynamicObject) subRow.getParent();
        DynamicObjectCollection subEntries = parentRow.getDynamicObjectCollection(entry);
        subEntries.add(insertPos, newRow);
    }

}
