/*
 * Looks up a row by number in any given parameter entity and reports its enable flag.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 系统调用参数
 */
public class SystemCallParamHelper {

    /**
     * 参数是否启用
     *
     * @param paramEntity 参数实体，如 sbs_scmcapplevelparam
     * @param paramKey 参数编码，如 INV0004
     * @return 参数存在且启用时为true
     */
    public static boolean isEnable(String paramEntity, String paramKey) {
        DynamicObject param = QueryServiceHelper.queryOne(paramEntity, "enable",
                new QFilter[] {new QFilter("number", QCP.equals, paramKey)});
        // No matching row gives false. If several rows match, queryOne supplies one of them.
        return param != null && param.getBoolean("enable");
    }
}
