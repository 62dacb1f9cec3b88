/*
 * Returns the raw value text stored in im_invdbparam for a key, with null meaning that no row
 * exists, so callers can tell an absent parameter from a set one.
 */
package kd.scmc.im.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 库存数据库参数（im_invdbparam）取值
 */
public class ParamsHelper {

    /**
     * 获取参数值
     *
     * @param key 参数标识
     * @return 参数值，无参数行时为null
     */
    public static String getDbParamValue(String key) {
        DynamicObject param = QueryServiceHelper.queryOne("im_invdbparam", "value", new QFilter[] {new QFilter("key", QCP.equals, key)});
        return param == null ? null : param.getString("value");
    }
}
