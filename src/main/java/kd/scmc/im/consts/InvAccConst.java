/*
 * Names the entity that holds real-time inventory balances, and getBalTb is the single place where
 * callers read it.
 */
package kd.scmc.im.consts;

/**
 * 库存余额常量
 */
public class InvAccConst {

    /** 即时库存余额表（新余额模型） */
    private static final String REAL_BALANCE = "im_inv_realbalance";

    /**
     * @return 当前余额模型的实体标识
     */
    public static String getBalTb() {
        return REAL_BALANCE;
    }
}
