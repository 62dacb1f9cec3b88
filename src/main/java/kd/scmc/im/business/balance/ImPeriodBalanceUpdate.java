/*
 * Balance-update plugin for the period inventory balance. addTransform registers an optional
 * transform that nulls the noupdateinvfields columns. It then adds whatever the base-unit-only
 * handler contributes for the unit and quantity fields, followed by whatever the master-id handler
 * contributes. After an update, the negative-stock check runs only when supply-chain parameter
 * INV0010 is enabled.
 */
package kd.scmc.im.business.balance;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.IBalanceUpdatePlugin;
import kd.bos.biz.balance.model.IDataTransform;
import kd.bos.biz.balance.model.UpdateRule;
import kd.mpscmm.msbd.reserve.business.check.NegativeChecker;
import kd.scmc.im.business.balance.baseunitonly.UpdateInvByBaseUnitOnlyHandler;
import kd.scmc.im.business.balance.masterid.UpdateInvByMasterIdHandler;
import kd.scmc.im.business.balance.transform.SetNull4NoUpdateCols;
import kd.scmc.im.business.helper.SupplyChainParameterHelper;

public class ImPeriodBalanceUpdate implements IBalanceUpdatePlugin {

	@Override
	public void addTransform(List<IDataTransform> transformCollector, UpdateRule rule) {
		
		Map<String, String> logicColMap = rule.getLogicColMap();
		// The null-setting transform is added only when the rule's logic columns include
		// noupdateinvfields.
		if (logicColMap.containsKey("noupdateinvfields")) {
			Map<String, String> srcColMap = rule.getTargetSrcColMap();
			SetNull4NoUpdateCols transform = new SetNull4NoUpdateCols("noupdateinvfields", srcColMap);
			transformCollector.add(transform);
		}
        
        // Besides unit and qty, the period table's qty_in, qty_out and qty_bal fields are handed
        // to the base-unit-only handler.
        List<String> noUpdateFields = Arrays.asList("unit", "qty", "qty_in", "qty_out", "qty_bal");
        UpdateInvByBaseUnitOnlyHandler.handle(transformCollector, noUpdateFields);
        
        // The master-id handler runs after the base-unit-only handler, so its transforms come
        // later in the collector.
        UpdateInvByMasterIdHandler.handle(transformCollector);
		
	}
	
	/**
	 * 根据供应链参数INV0010决定是否进行负库存的校验
	 */
	@Override
    public void afterUpdate(BalanceUpdateArgs args) {
        boolean enableScmParam = SupplyChainParameterHelper.getEnableScmParam("INV0010");
        // When INV0010 is disabled, no negative-stock check runs after the update.
        if(enableScmParam){
        	NegativeChecker.check4Update(args);
        }
	}
}
