/*
 * Balance-update plugin for the real-time inventory balance. addTransform registers the optional
 * noupdateinvfields null-setting transform, then the base-unit-only transforms for unit and qty,
 * then the master-id transforms. Before the join update, the inventory-count scheme check runs
 * first and the freeze-record check second. After every update, reserve handling for inventory
 * checks runs.
 */
package kd.scmc.im.business.balance;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.IBalanceUpdatePlugin;
import kd.bos.biz.balance.model.IDataTransform;
import kd.bos.biz.balance.model.UpdateRule;
import kd.mpscmm.msbd.reserve.mservice.ReserveService;
import kd.scmc.im.business.balance.baseunitonly.UpdateInvByBaseUnitOnlyHandler;
import kd.scmc.im.business.balance.masterid.UpdateInvByMasterIdHandler;
import kd.scmc.im.business.balance.transform.SetNull4NoUpdateCols;
import kd.scmc.im.business.helper.InvcountSchemeHelper;
import kd.scmc.im.business.helper.freeze.FreezeLogCheckHelper;

public class ImRealInvBalanceUpdate implements IBalanceUpdatePlugin {

	@Override
	public void addTransform(List<IDataTransform> transformCollector, UpdateRule rule) {
		Map<String, String> logicColMap = rule.getLogicColMap();
		// The null-setting transform is added only when the rule's logic columns include
		// noupdateinvfields, and it receives the target-to-source column map.
		if (logicColMap.containsKey("noupdateinvfields")) {
			Map<String, String> srcColMap = rule.getTargetSrcColMap();
			SetNull4NoUpdateCols transform = new SetNull4NoUpdateCols("noupdateinvfields", srcColMap);
			transformCollector.add(transform);
		}

        // Only unit and qty are handed to the base-unit-only handler for this table.
        List<String> noUpdateFields = Arrays.asList("unit", "qty");
        UpdateInvByBaseUnitOnlyHandler.handle(transformCollector, noUpdateFields);

        UpdateInvByMasterIdHandler.handle(transformCollector);
	}

	@Override
	public void afterUpdate(BalanceUpdateArgs args) {
        // Unlike the aggregate plugin, reserve handling here runs after every update with no
        // precondition.
        ReserveService.dealReserveForInvCheck(args);

	}
    /**
     * 1. 更新余额表前按盘点方案校验
     * 2. 更新余额表前校验冻结记录
     * @param args
     */
    @Override
    public void beforeJoinUpdate(BalanceUpdateArgs args) {
        // The count-scheme check runs before the freeze-record check; if it throws, the freeze
        // check is never reached.
        InvcountSchemeHelper.check4BalanceUpdate(args);
        FreezeLogCheckHelper.check4BalanceUpdate(args);
    }
}
