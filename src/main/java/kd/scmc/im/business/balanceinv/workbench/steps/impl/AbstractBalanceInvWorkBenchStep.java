/*
 * Base for workbench steps. execute stamps start and end times around the subclass's innerExecute
 * and returns one StepResult, which subclasses fill through the message helpers. Any exception
 * from innerExecute is logged and recorded as an error message instead of being thrown.
 */
package kd.scmc.im.business.balanceinv.workbench.steps.impl;

import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.BalanceInvExecuteHelper;
import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.steps.IBalanceInventoryStep;

/**
 * 工作台运算步骤基类：在当前线程的运算上下文中执行步骤，收集提示信息；有错误或异常时步骤失败
 */
public abstract class AbstractBalanceInvWorkBenchStep implements IBalanceInventoryStep {

    private static final Log logger = LogFactory.getLog(AbstractBalanceInvWorkBenchStep.class);

    /**
     * Taken once from BalanceInvContext.get() when the step object is created.
     */
    protected BalanceInvContext ctx = BalanceInvContext.get();

    /**
     * Each instance has one result, so calling execute again keeps adding messages to the same
     * object.
     */
    private final StepResult stepResult = new StepResult();

    public abstract void innerExecute();

    @Override
    public StepResult execute() {
        stepResult.setStartTime(new Date());
        try {
            innerExecute();
        } catch (Exception e) {
            logger.error(e);
            // Falls back to the helper's message when the exception carries none.
            addErrorMessage(e.getMessage() != null ? e.getMessage() : BalanceInvExecuteHelper.getExceptionMessage(e));
        }
        stepResult.setEndTime(new Date());
        return stepResult;
    }

    protected void setProcessData(int processData) {
        stepResult.setProcessData(processData);
    }

    protected void addInfoMessage(String msg) {
        stepResult.addMessage(msg);
    }

    protected void addWarnMessage(String msg) {
        // A warning never overrides a failure: B stays B, while A becomes C.
        if (stepResult.isSuccess()) {
            stepResult.setStepResult(BalanceInvLogConstants.STEP_RESULT_C);
        }
        stepResult.addMessage(msg);
    }

    protected void addErrorMessage(String msg) {
        stepResult.setStepResult(BalanceInvLogConstants.STEP_RESULT_B);
        stepResult.addMessage(msg);
    }
}
