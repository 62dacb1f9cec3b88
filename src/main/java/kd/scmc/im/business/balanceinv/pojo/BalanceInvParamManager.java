/*
 * Loads inventory-balance parameters from im_invdbparam once and serves them from memory. The
 * private constructor forces creation through create(), which runs init so the map is filled
 * before use. init queries only the keys in its set, which holds just balanceinv_supplysize, and
 * stores each raw value under its key.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 参数管理
 */
public class BalanceInvParamManager {

    private Map<String, Object> paramMap = new HashMap<>(16);

    private BalanceInvParamManager() {
    }

    public static BalanceInvParamManager create() {
        BalanceInvParamManager manager = new BalanceInvParamManager();
        manager.init();
        return manager;
    }

    private void init() {
        Set<String> keys = new HashSet<>(16);
        keys.add("balanceinv_supplysize");

        DynamicObjectCollection params = QueryServiceHelper.query("im_invdbparam", "key,value", new QFilter("key", "in", keys).toArray());

        for (DynamicObject param : params) {
            // If the query returns several rows with the same key, the last one read is kept.
            paramMap.put(param.getString("key"), param.get("value"));
        }
    }

    public int maxSupplySize() {
        // The stored value is text. If the parameter is absent, the result is 100000.
        Object supplySize = paramMap.get("balanceinv_supplysize");
        if (supplySize != null) {
            // Surrounding whitespace is trimmed before parsing, so " 5000 " gives 5000; text that
            // is not an integer makes Integer.parseInt throw NumberFormatException.
            return Integer.parseInt(supplySize.toString().trim());
        }
        return 100000;
    }

}
