/*
 * Reads switches from im_invdbparam by key, where one query only checks that a row exists and the
 * other loads its value column and reads it as a boolean flag.
 */
package kd.scmc.im.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 库存数据库参数（im_invdbparam）
 */
public class InvDbParamHelper {

    /**
     * 是否存在该参数
     *
     * @param key 参数标识
     * @return 存在该标识的参数行时为true
     */
    public static boolean existsInvDbParam(String key) {
        return QueryServiceHelper.exists("im_invdbparam", new QFilter[] {new QFilter("key", QCP.equals, key)});
    }

    /**
     * 参数值是否为true
     *
     * @param key 参数标识
     * @return 参数行的值为"true"时为true，无参数行时为false
     */
    public static boolean isInvDbParamValueTrue(String key) {
        DynamicObject param = QueryServiceHelper.queryOne("im_invdbparam", "value", new QFilter[] {new QFilter("key", QCP.equals, key)});
        // A missing row and any value other than "true" both give false, and the case is ignored,
        // so "TRUE" is on and "yes" is off.
        return param != null && "true".equalsIgnoreCase(param.getString("value"));
    }

    /**
     * 开关参数
     *
     * @param key 参数标识
     * @return 参数行的值为"true"时为true
     */
    public static boolean getInvDbParam(String key) {
        return isInvDbParamValueTrue(key);
    }
}
