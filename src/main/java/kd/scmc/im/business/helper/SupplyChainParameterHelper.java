/*
 * Reads the enable flag of a supply-chain parameter from sbs_scmcapplevelparam by its number. All
 * three public methods end in the same single-row query.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应链参数（sbs_scmcapplevelparam）
 */
public class SupplyChainParameterHelper {

    /**
     * Parameter entity queried by every method here.
     */
    private static final String SCM_PARAM = "sbs_scmcapplevelparam";

    /**
     * 供应链参数是否启用
     *
     * @param number 参数编码，如 INV0009
     * @return 参数存在且启用时为true
     */
    public static boolean getEnableScmParam(String number) {
        DynamicObject param = QueryServiceHelper.queryOne(SCM_PARAM, "enable",
                new QFilter[] {new QFilter("number", QCP.equals, number)});
        // A missing parameter row counts as disabled.
        return param != null && param.getBoolean("enable");
    }

    /**
     * 同 {@link #getEnableScmParam(String)}
     */
    public static boolean isEnableScmParam(String number) {
        return getEnableScmParam(number);
    }

    /**
     * 预留占用（msmod_reserve_bal_sp）是否计入库存锁定数量：参数 INV0011
     */
    public static boolean getScmParam() {
        // Checks the parameter numbered by RESERVE_SP_PARAM.
        return getEnableScmParam(RESERVE_SP_PARAM);
    }

    /**
     * Parameter number read by getScmParam.
     */
    private static final String RESERVE_SP_PARAM = "INV0011";
}
