/*
 * Collects one step's outcome: a result code, newline-joined messages, a processed-data count and
 * start and end times. BalanceInvLogUtils copies these onto the step's log entry.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.util.Date;

import kd.scmc.im.business.balanceinv.constants.BalanceInvLogConstants;

/**
 * 运算步骤的执行结果：结果类型（A 成功、B 失败、C 警告）、提示信息、处理数据量、起止时间
 */
public class StepResult {

    /**
     * Starts as success A; addWarnMessage and addErrorMessage in the workbench step base change
     * it.
     */
    private String stepResult = BalanceInvLogConstants.STEP_RESULT_A;

    private final StringBuilder message = new StringBuilder();

    private int processData;

    private Date startTime;

    private Date endTime;

    public boolean isSuccess() {
        // A warning C still counts as success; only B is failure.
        return !BalanceInvLogConstants.STEP_RESULT_B.equals(stepResult);
    }

    public String getStepResult() {
        return stepResult;
    }

    public void setStepResult(String stepResult) {
        this.stepResult = stepResult;
    }

    public String getMessage() {
        return message.toString();
    }

    public void addMessage(String msg) {
        // Messages are joined by newlines with none at the start, so adding a and then b gives a,
        // newline, b.
        if (message.length() > 0) {
            message.append("\n");
        }
        message.append(msg);
    }

    public int getProcessData() {
        return processData;
    }

    public void setProcessData(int processData) {
        this.processData = processData;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
