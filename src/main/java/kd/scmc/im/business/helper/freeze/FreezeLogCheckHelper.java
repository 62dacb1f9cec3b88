/*
 * Blocks stock-reducing balance updates when im_freezelog holds a record with isunfreeze false for
 * the same org, warehouse and material as any bill row. Rows are checked one at a time with an
 * exists query.
 */
package kd.scmc.im.business.helper.freeze;

import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 冻结记录校验
 */
public class FreezeLogCheckHelper {

    /**
     * 更新余额表前校验冻结记录：减少库存的更新不能动用未解冻的组织、仓库、物料的库存
     *
     * @param args 余额更新参数
     */
    public static void check4BalanceUpdate(BalanceUpdateArgs args) {
        UpdateRule rule = args.getRule();
        String orgCol = rule.getTargetSrcColMap().get("org");
        String warehouseCol = rule.getTargetSrcColMap().get("warehouse");
        String materialCol = rule.getTargetSrcColMap().get("material");
        // Any update type other than -1 passes without a query. So does a rule lacking an org,
        // warehouse or material source column.
        if (rule.getUpdateType() != -1 || orgCol == null || warehouseCol == null || materialCol == null) {
            return;
        }
        for (Row row : args.getBillData()) {
            QFilter filter = new QFilter("org", QCP.equals, row.getLong(orgCol))
                    .and("warehouse", QCP.equals, row.getLong(warehouseCol))
                    .and("material", QCP.equals, row.getLong(materialCol))
                    .and("isunfreeze", QCP.equals, false);
            // The first frozen row throws and aborts the whole update. Rows after it are not
            // queried.
            if (QueryServiceHelper.exists("im_freezelog", filter.toArray())) {
                throw new KDBizException(ResManager.loadKDString("库存已冻结，不允许减少库存。", "FreezeLogCheckHelper_0",
                        "scmc-im-business"));
            }
        }
    }
}
