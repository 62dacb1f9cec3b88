/*
 * Holds the entity and field keys of the balance-inventory calculation log, together with the code
 * values written into its status and step-result fields. BalanceInvLogUtils and StepResult read
 * and write the log through these keys.
 */
package kd.scmc.im.business.balanceinv.constants;

/**
 * 平衡利库运算日志
 */
public class BalanceInvLogConstants {

    /**
     * Log entity that BalanceInvLogUtils loads and saves. CAL_STEP through PROCESS_DATA are fields
     * of ENTRY_ENTITY rows, and START_TIME and END_TIME are set on those rows as well as on the
     * header.
     */
    public static final String ENTITY_NUM = "im_balanceinvcal";

    public static final String BALANCE_ORG = "balanceorg";

    public static final String SCHEME = "scheme";

    public static final String CAL_NUM = "calnum";

    public static final String STATUS = "status";

    public static final String START_TIME = "starttime";

    public static final String END_TIME = "endtime";

    public static final String EXECUTOR = "executor";

    public static final String EXECUTE_IP = "executeip";

    public static final String RATE = "rate";

    public static final String ENTRY_ENTITY = "entryentity";

    public static final String CAL_STEP = "calstep";

    public static final String STEP_RESULT = "stepresult";

    public static final String MESSAGE = "message";

    public static final String PROCESS_DATA = "processdata";

    /**
     * 运算状态：A 已创建、B 运行中、C 成功、D 失败
     */
    public static final String STATUS_RUNNING = "B";

    public static final String STATUS_SUCCESS = "C";

    public static final String STATUS_FAIL = "D";

    /**
     * 步骤结果：A 成功、B 失败、C 警告
     */
    public static final String STEP_RESULT_A = "A";

    public static final String STEP_RESULT_B = "B";

    public static final String STEP_RESULT_C = "C";
}
