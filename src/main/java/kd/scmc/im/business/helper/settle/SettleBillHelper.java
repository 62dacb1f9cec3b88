/*
 * Finds settlement bills generated downstream from source bills by reading settlement logs.
 * getSuccessLogByBillIds loads the log records whose sourceid is among the given ids.
 * getGenerateSettleBills then groups each log entry's settlement bill id by source bill id, and
 * within that by settlement bill type number.
 */
package kd.scmc.im.business.helper.settle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class SettleBillHelper {

    /**
     * 通过单据ID查询下游结算单
     * 
     * @param billids
     *            源单单据Id
     * @return <单据ID，<单据类型，结算单ID>集合>
     */
    @SdkDeprecated
    public static Map<Long, Map<String, HashSet<Long>>> getGenerateSettleBills(List<Long> billids) {

        // If no logs are found, the method returns an empty map.
        DynamicObject[] logs = getSuccessLogByBillIds(billids);

        Map<Long, Map<String, HashSet<Long>>> settleBills = new HashMap<>(16);

        if (logs == null || logs.length == 0) {
            return settleBills;
        }

        for (DynamicObject log : logs) {

            // 单据Id
            long srcbillId = log.getLong("sourceid");

            DynamicObjectCollection detail = log.getDynamicObjectCollection("entryentity");

            // For example, source 100 with entries (type X, id 7), (X, 8) and (Y, 0) yields {100:
            // {X: {7, 8}}}; the zero-id entry is skipped, and repeated ids collapse in the set.
            for (DynamicObject entry : detail) {

                // 结算单Id
                Long settlebillid = entry.getLong("settlebillid");

                // 过滤未生成结算单的日志
                if (settlebillid == null || settlebillid.equals(0L)) {
                    continue;
                }
                // billtype
                String billNumber = entry.getDynamicObject("settlebilltype")
                    .getString("number");

                Map<String, HashSet<Long>> billSettleBills = settleBills.get(srcbillId);

                if (billSettleBills == null) {
                    billSettleBills = new HashMap<>(16);// 结算单类型编码、id对
                    settleBills.put(srcbillId, billSettleBills);
                }

                HashSet<Long> settleBillIds = billSettleBills.get(billNumber);

                if (settleBillIds == null) {
                    // Inner sets are sized by the number of requested source ids.
                    settleBillIds = new HashSet<>(billids.size());
                    billSettleBills.put(billNumber, settleBillIds);
                }
                settleBillIds.add(settlebillid);
            }
        }
        return settleBills;
    }

    /**
     * 按源单id加载结算日志
     */
    private static DynamicObject[] getSuccessLogByBillIds(List<Long> billIds) {
        // The filter is on sourceid alone; createstatus is loaded with the other listed fields but
        // is not tested in this class.
        QFilter f = new QFilter("sourceid", "in", billIds);

        String fieldKeyes = "createstatus,entryentity.settlebillid,entryentity.settlebilltype,sourceid";

        return BusinessDataServiceHelper.load("ism_settlelog", fieldKeyes, f.toArray());
    }

}
