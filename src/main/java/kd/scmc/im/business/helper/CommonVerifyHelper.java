/*
 * Answers two questions for verification write-back: whether a dispose row has the mscommon verify
 * type, and which target-bill entry rows were generated from given business-bill entries. The
 * second runs one query on the target entity, filtered by source entity, source bill ids and
 * source entry ids. It then groups the matching target entry ids by their source entry.
 */
package kd.scmc.im.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核销反写公共辅助类
 */
public class CommonVerifyHelper {

    /** 免审采退核销类型 */
    private static final String MSCOMMON = "mscommon";

    /**
     * 是否免审采退核销：核销类型为 mscommon
     */
    public static boolean isMscommon(Map<String, Object> disposeRow) {
        // A null row or a missing verifytype gives false.
        return disposeRow != null && MSCOMMON.equals(disposeRow.get("verifytype"));
    }

    /**
     * 查询业务单据分录下游生成的目标单分录：目标分录的来源单据标识、来源单据和来源分录指向业务单据分录
     *
     * @return key-业务单据分录内码，value-目标单分录内码
     */
    public static Map<Long, List<Long>> getSpecEntryList(String billEntity, Collection<Long> billIds,
            Collection<Long> entryIds, String tgtEntity, String tgtEntryKey) {
        Map<Long, List<Long>> specEntries = new HashMap<>(16);
        // If either id collection is null or empty, an empty mutable map comes back and no query
        // runs.
        if (billIds == null || billIds.isEmpty() || entryIds == null || entryIds.isEmpty()) {
            return specEntries;
        }
        QFilter filter = new QFilter(tgtEntryKey + ".srcbillentity", "=", billEntity);
        filter.and(tgtEntryKey + ".srcbillid", "in", billIds);
        filter.and(tgtEntryKey + ".srcentryid", "in", entryIds);
        for (DynamicObject row : QueryServiceHelper.query(tgtEntity,
                tgtEntryKey + ".id entryid," + tgtEntryKey + ".srcentryid srcentryid", filter.toArray())) {
            // One source entry can have several target entries, so the ids collect into a list.
            // For example, rows (srcentryid 7, entryid 70) and (7, 71) give 7 → [70, 71].
            specEntries.computeIfAbsent(row.getLong("srcentryid"), k -> new ArrayList<>()).add(row.getLong("entryid"));
        }
        return specEntries;
    }
}
