package kd.scmc.im.helper;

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
}
