/*
 * Prepares a run by taking the context's lock, loading the scheme by id, checking the raw scheme
 * object and then the built scheme, and storing the scheme and debug flag in the context. Any
 * failure records an error and returns early, leaving the later settings unset.
 */
package kd.scmc.im.business.balanceinv.workbench.steps.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.BalanceInvSchemeChecker;
import kd.scmc.im.business.balanceinv.pojo.BalanceInventoryScheme;
import kd.scmc.im.helper.InvDbParamHelper;

/**
 * <b>智能平衡利库-WorkBench 初始化</b><br>
 * 
 *
 */
public class BalanceInvWorkBenchPrepareStep extends AbstractBalanceInvWorkBenchStep {

	public BalanceInvWorkBenchPrepareStep() {
	}

	@Override
	public void innerExecute() {
		if (!checkMutex())
			return;
		DynamicObject scheme = BalanceInvExecuteHelper.getBalanceSchemeInfo(ctx.getSchemeId());

		BalanceInvSchemeChecker schemeChecker = new BalanceInvSchemeChecker();
		String checkMsg = schemeChecker.checkSchemeDynamicObj(scheme, true);
		if (StringUtils.isNotBlank(checkMsg)) {
			addErrorMessage(checkMsg);
			return;
		}

		// 执行前，校验方案是否可执行
		BalanceInventoryScheme balanceScheme = new BalanceInventoryScheme(scheme);
		// Stored before the second check, so it stays set even if that check fails.
		ctx.setScheme(balanceScheme);

		checkMsg = schemeChecker.checkSchemeInfo(balanceScheme);
		if (StringUtils.isNotBlank(checkMsg)) {
			addErrorMessage(checkMsg);
			return;
		}

		boolean debugMode = InvDbParamHelper.getInvDbParam("balanceinvdebugmode");
		ctx.setDebugMode(debugMode);
	}

	private boolean checkMutex() {

		// Reads the current context from BalanceInvContext.get() rather than the field.
		BalanceInvContext ctx = BalanceInvContext.get();
		DLock lock = ctx.getLock();

		// tryLock fails at once if another run holds the lock, so a second run stops with an error
		// instead of waiting.
		if (!lock.tryLock()) {
			String errorMsg = ResManager.loadKDString("当前利库组织正在进行平衡利库运算，请稍后再试。", "BalanceInvPrepareStep_0",
					"scmc-im-business");
			addErrorMessage(errorMsg);
			return false;
		}

		return true;
	}
}
