/*
 * When a form closes, marks a modify record and its material rows as status D unless the cached
 * progress result shows that both the material inventory update and the bill creation succeeded.
 * The record id and the result are read from the form's page cache. The result is parsed from
 * JSON, and a parse failure is logged and treated like an unsuccessful result.
 */
package kd.scmc.im.business.helper.midwaylot;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.entity.MidwayOpenLotResultModel;

/**
 * 中转修改记录状态更新辅助类
 * <p>
 * 负责在界面关闭时，根据进度结果更新修改记录的单据状态和物料变动状态。
 *
 */
public class MidwayModifyRecordHelper {

    private static final Log logger = LogFactory.getLog(MidwayModifyRecordHelper.class);

    private MidwayModifyRecordHelper() {
    }

    /**
     * 关闭界面时更新修改记录状态
     * <p>
     * 逻辑：
     * 1. 结果缓存存在，且物料库存更新成功+新单创建成功 → 不处理
     * 2. 其余场景 → 将物料变动状态(materialstatus)和单据状态(billstatus)修改为 D
     *    - 物料变动状态 != C → D
     *    - 单据状态 → D
     *
     * @param view                表单视图
     * @param progressResultCacheKey 进度结果缓存键
     */
    public static void updateModifyRecordOnClose(IFormView view, String progressResultCacheKey) {
        // Without a record id in the page cache there is nothing to update.
        String recordId = view.getPageCache().get("recordId");
        if (StringUtils.isEmpty(recordId)) {
            return;
        }

        String resultCache = view.getPageCache().get(progressResultCacheKey);
        if (StringUtils.isNotEmpty(resultCache)) {
            try {
                // The text is parsed to a JSONObject and serialized again before binding to the
                // result model; malformed JSON lands in the catch below.
                JSONObject resultJson = JSONObject.parseObject(resultCache);
                MidwayOpenLotResultModel result = JSON.parseObject(resultJson.toString(), MidwayOpenLotResultModel.class);
                // Both flags must be true to leave the record as it is; a missing cache, a null
                // result or either flag false falls through to the update.
                if (result != null && result.isUpdateMatInvSuccess() && result.isCreateBillSuccess()) {
                    return;
                }
            } catch (Exception ex) {
                logger.error("解析修改结果缓存失败", ex);
            }
        }

        // 将修改记录的单据状态和物料变动状态更新为 D
        try {
            // A non-numeric record id makes Long.parseLong throw, which the same handler below
            // catches.
            DynamicObject logObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(recordId), "im_midwaymodifyrecord");
            if (logObject == null) {
                return;
            }

            DynamicObjectCollection matChgEntry = logObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject matChgRow : matChgEntry) {
                String materialStatus = matChgRow.getString("materialstatus");
                // Rows already in status C keep it; all others, blank included, become D.
                if (!"C".equals(materialStatus)) {
                    matChgRow.set("materialstatus", "D");
                }
            }

            logObject.set("billstatus", "D");
            // Any failure while loading or saving is only logged, so closing the form goes on
            // regardless.
            SaveServiceHelper.saveOperate("im_midwaymodifyrecord", new DynamicObject[]{logObject}, OperateOption.create());

        } catch (Exception ex) {
            logger.error("关闭界面时更新修改记录状态失败", ex);
        }
    }
}
