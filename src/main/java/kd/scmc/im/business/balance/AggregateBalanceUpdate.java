/*
 * Balance-update plugin that the balance framework calls at fixed points of an update.
 * addTransform registers data transforms: an optional transform that nulls the noupdateinvfields
 * columns, then whatever the base-unit-only handler adds for unit and qty. Before the join update,
 * the inventory-count scheme check runs. After the update, reserve handling for inventory checks
 * runs only when aggregate initialisation is reported.
 */
package kd.scmc.im.business.balance;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.IBalanceUpdatePlugin;
import kd.bos.biz.balance.model.IDataTransform;
import kd.bos.biz.balance.model.UpdateRule;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.mpscmm.msbd.reserve.mservice.ReserveService;
import kd.scmc.im.business.balance.baseunitonly.UpdateInvByBaseUnitOnlyHandler;
import kd.scmc.im.business.balance.transform.SetNull4NoUpdateCols;
import kd.scmc.im.business.helper.InvcountSchemeHelper;

public class AggregateBalanceUpdate implements IBalanceUpdatePlugin {

	@Override
	public void addTransform(List<IDataTransform> transformCollector, UpdateRule rule) {
		Map<String, String> logicColMap = rule.getLogicColMap();
		// The null-setting transform is added only when the rule's logic column map contains
		// noupdateinvfields, and it receives the rule's target-to-source column map.
		if (logicColMap.containsKey("noupdateinvfields")) {
			Map<String, String> srcColMap = rule.getTargetSrcColMap();
			SetNull4NoUpdateCols transform = new SetNull4NoUpdateCols("noupdateinvfields", srcColMap);
			transformCollector.add(transform);
		}
		
		// The fields "unit" and "qty" are passed to the base-unit-only handler, which appends to
		// the same collector after any transform added above.
		List<String> noUpdateFields = Arrays.asList("unit", "qty");
        UpdateInvByBaseUnitOnlyHandler.handle(transformCollector, noUpdateFields);
	}

    public void afterUpdate(BalanceUpdateArgs args) {
        boolean result = ReserveAggregateHelper.isAggregateInit();
        // Reserve handling is skipped entirely unless ReserveAggregateHelper.isAggregateInit
        // returns true.
        if (result) {
            ReserveService.dealReserveForInvCheck(args);
        }
    }
    /**
     * 1. 更新余额表前按盘点方案校验
     * @param args
     */
    @Override
    public void beforeJoinUpdate(BalanceUpdateArgs args) {
        InvcountSchemeHelper.check4BalanceUpdate(args);
    }

}
