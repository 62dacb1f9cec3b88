/*
 * Adds a transform that zeroes the given fields to the collector, but only when the enable flag of
 * a fixed SCM application-level parameter record is set. The flag is read once per account and
 * kept in a static map shared across threads. When the record is missing, the method returns false
 * without caching, so the lookup is repeated on the next call.
 */
package kd.scmc.im.business.balance.baseunitonly;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.biz.balance.model.IDataTransform;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UpdateInvByBaseUnitOnlyHandler {

    public static final String BASE_UNIT_ONLY = "_BASE_UNIT_ONLY";
    /**
     * The key is the account id followed by the suffix, so each account keeps its own cached flag.
     */
    private static Map<String, Boolean> updateInvByBaseUnitOnlyParamMap = new ConcurrentHashMap<>(4);

    public static void handle(List<IDataTransform> transformCollector, List<String> noUpdateFields) {
        if (updateInvByBaseUnitOnly()) {
            transformCollector.add(new UpdateInvByBaseUnitOnlyTrans(noUpdateFields));
        }
    }

    private static boolean updateInvByBaseUnitOnly() {
        String cacheKey = RequestContext.getOrCreate().getAccountId() + BASE_UNIT_ONLY;
        Boolean baseUnitOnly = updateInvByBaseUnitOnlyParamMap.get(cacheKey);
        if (baseUnitOnly != null) {
            return baseUnitOnly;
        }
        // Loads only the enable field of one parameter record, identified by a fixed primary key.
        DynamicObject scmParam = BusinessDataServiceHelper.loadSingle(1997103277229045760L, "sbs_scmcapplevelparam",
                "enable");
        // The false result is not cached, so a record created later is picked up on a later call.
        if (scmParam == null) {
            return false;
        }
        boolean enabled = scmParam.getBoolean("enable");
        updateInvByBaseUnitOnlyParamMap.put(cacheKey, enabled);
        return enabled;
    }

}
