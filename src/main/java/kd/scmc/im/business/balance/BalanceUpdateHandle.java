/*
 * Reports whether the newer period balance table is in use by scanning the update rules loaded for
 * im_inv_periodbalance.
 */
package kd.scmc.im.business.balance;

import kd.bos.biz.balance.engine.BalanceUpdateManager;
import kd.bos.biz.balance.model.UpdateRule;

/**
 * 余额更新处理
 */
public class BalanceUpdateHandle {

    private static final String PERIOD_BALANCE = "im_inv_periodbalance";

    /**
     * 新期间余额表是否启用：存在启用的、更新已启用期间余额表的更新规则
     */
    public static boolean isNewPeriodBal() {
        for (UpdateRule rule : BalanceUpdateManager.loadUpdateRule(PERIOD_BALANCE)) {
            // Both the rule and its target balance table must be enabled, and one such rule is
            // enough.
            if (rule.isEnable() && rule.getBalanceTB().isEnable()) {
                return true;
            }
        }
        return false;
    }
}
