/*
 * Turns verification write-back rows into contract-entry write-back rows. A row that carries a
 * contract entry uses it directly. A row that carries only a purchase-order entry is resolved
 * through one pm_purorderbill query for that entry's source contract entry. Rows that resolve to
 * no contract entry are dropped.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 采购合同追踪：核销反写参数转为采购合同分录反写参数
 */
public class TrackContractHelper {

    /**
     * @param rows 核销数量,核销基本数量,计量单位,核销金额,组织,订单分录,订单,合同,合同分录
     * @param contractEntity 合同标识
     * @return 数量,基本数量,金额,合同分录；只关联订单的行按订单分录的来源合同分录追踪
     */
    public static List<Object[]> trackContractInfo(List<Object[]> rows, String contractEntity) {
        List<Object[]> result = new ArrayList<>(rows.size());
        Set<Long> orderEntryIds = new HashSet<>(16);
        for (Object[] row : rows) {
            // Index 8 is the contract entry and index 5 the order entry. Only order-only rows need
            // the lookup, and the set removes duplicate ids.
            if (isEmpty(row[8]) && !isEmpty(row[5])) {
                orderEntryIds.add((Long) row[5]);
            }
        }
        Map<Long, Long> orderContractEntry = new HashMap<>(16);
        if (!orderEntryIds.isEmpty()) {
            QFilter filter = new QFilter("billentry.id", "in", orderEntryIds);
            // Only order entries whose source contract is of contractEntity are mapped. Orders
            // sourced from other entities stay unmapped.
            filter.and("billentry.conbillentity", "=", contractEntity);
            for (DynamicObject entry : QueryServiceHelper.query("pm_purorderbill",
                    "billentry.id entryid,billentry.conbillentryid conbillentryid", filter.toArray())) {
                orderContractEntry.put(entry.getLong("entryid"), entry.getLong("conbillentryid"));
            }
        }
        for (Object[] row : rows) {
            // For example, a row with contract entry 0 and order entry 11 mapped to 90 gives 90.
            // If 11 has no mapping the result is null and the row is skipped.
            Long contractEntryId = isEmpty(row[8]) ? orderContractEntry.get(row[5]) : (Long) row[8];
            if (isEmpty(contractEntryId)) {
                continue;
            }
            // The output keeps quantity (0), base quantity (1), amount (3) and the contract entry.
            // Unit, org, order and contract are left out.
            result.add(new Object[] { (BigDecimal) row[0], (BigDecimal) row[1], (BigDecimal) row[3], contractEntryId });
        }
        return result;
    }

    /**
     * Zero counts as empty, the same as null.
     */
    private static boolean isEmpty(Object id) {
        return id == null || ((Long) id) == 0L;
    }
}
