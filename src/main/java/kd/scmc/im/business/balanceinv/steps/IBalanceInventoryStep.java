/*
 * Contract for one calculation step: execute runs the step and reports its StepResult.
 */
package kd.scmc.im.business.balanceinv.steps;

import kd.scmc.im.business.balanceinv.pojo.StepResult;

/**
 * 平衡利库运算步骤，由步骤定义（im_balanceinv_step）的实现类名创建
 */
public interface IBalanceInventoryStep {

    StepResult execute();
}
