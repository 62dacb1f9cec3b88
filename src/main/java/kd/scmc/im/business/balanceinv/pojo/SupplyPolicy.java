/*
 * Loads an inventory strategy and answers two questions. First, which query filters restrict
 * supply stock to the strategy's orgs, warehouses, locations, stock types and statuses. Second,
 * what priority a given stock row gets in each of those dimensions. Strategy rows are kept whole
 * and used for both filtering and priority lookup, and a zero id on a row means any value in that
 * dimension.
 */
package kd.scmc.im.business.balanceinv.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 库存供应策略：可供应的库存组织、仓库、库位及其优先级，可供应的库存类型、库存状态及其优先级，是否跨库存组织借货
 */
public class SupplyPolicy {

    /**
     * 未在策略中列出的值排在最后
     */
    public static final int LAST_PRIORITY = Integer.MAX_VALUE;

    private final boolean crossOrg;

    /**
     * Holds the non-zero stock orgs of the strategy rows, without duplicates and in first-seen
     * order; getPrePolicyFilterList reads it.
     */
    private final Set<Long> stockOrgs = new LinkedHashSet<>();

    private final List<DynamicObject> stockEntries = new ArrayList<>();

    private final Map<String, Integer> invTypePriority = new HashMap<>();

    private final Map<String, Integer> invStatusPriority = new HashMap<>();

    public SupplyPolicy(DynamicObject invStrategy) {
        this.crossOrg = invStrategy.getBoolean("crossorg");
        for (DynamicObject entry : invStrategy.getDynamicObjectCollection("entryentity")) {
            stockEntries.add(entry);
            addId(stockOrgs, entry, "stockorg");
        }
        for (DynamicObject entry : invStrategy.getDynamicObjectCollection("invtypeentry")) {
            // A stock type listed twice keeps the priority of its last row.
            invTypePriority.put(entry.getString("invtype"), entry.getInt("priority"));
        }
        for (DynamicObject entry : invStrategy.getDynamicObjectCollection("invstatusentry")) {
            invStatusPriority.put(entry.getString("invstatus"), entry.getInt("priority"));
        }
    }

    private static void addId(Set<Long> ids, DynamicObject entry, String field) {
        long id = entry.getLong(field);
        if (id != 0L) {
            ids.add(id);
        }
    }

    /**
     * 库存切片的过滤条件：字段为null（未映射）或策略未列出值时不过滤
     */
    public List<QFilter> getPolicyFilterList(String stockOrgField, String warehouseField, String locationField,
            String invTypeField, String invStatusField, String entityNumber) {
        List<QFilter> filters = new ArrayList<>();
        QFilter rowsFilter = null;
        for (DynamicObject entry : stockEntries) {
            // Each strategy row becomes an AND of equality tests on its set dimensions, and the
            // rows are ORed. For example, rows (org 1, warehouse 5) and (org 2) give (org=1 and
            // warehouse=5) or org=2.
            QFilter row = andEq(null, stockOrgField, entry, "stockorg");
            row = andEq(row, warehouseField, entry, "warehouse");
            row = andEq(row, locationField, entry, "location");
            // A row open in every dimension admits all stock, so no row filter applies.
            if (row == null) {
                rowsFilter = null;
                break;
            }
            rowsFilter = rowsFilter == null ? row : rowsFilter.or(row);
        }
        if (rowsFilter != null) {
            filters.add(rowsFilter);
        }
        // Type and status filters are an IN over the listed values, and an empty list adds no
        // filter.
        addIn(filters, invTypeField, invTypePriority.keySet());
        addIn(filters, invStatusField, invStatusPriority.keySet());
        return filters;
    }

    private static QFilter andEq(QFilter filter, String field, DynamicObject entry, String idField) {
        long id = entry.getLong(idField);
        // An unmapped field, or an empty dimension on the row, leaves the filter unchanged, so
        // that dimension is not restricted.
        if (field == null || field.isEmpty() || id == 0L) {
            return filter;
        }
        QFilter eq = new QFilter(field, "=", id);
        return filter == null ? eq : filter.and(eq);
    }

    private static void addIn(List<QFilter> filters, String field, Set<?> values) {
        if (field != null && !field.isEmpty() && !values.isEmpty()) {
            filters.add(new QFilter(field, "in", values));
        }
    }

    /**
     * 不跨库存组织借货时，供应的库存组织须在策略中；跨组织借货或策略未列组织时为null。
     * 字段未映射时按平衡利库供应单的库存组织字段过滤。
     */
    public QFilter getPrePolicyFilterList(String stockOrgField) {
        if (crossOrg || stockOrgs.isEmpty()) {
            return null;
        }
        return new QFilter(stockOrgField == null || stockOrgField.isEmpty() ? "entryentity.stockorg" : stockOrgField,
                "in", stockOrgs);
    }

    /**
     * 库存组织、仓库、库位的优先级：取第一条相符的策略行，行上为空的维度视为任意
     */
    public int getPriority(long stockOrg, long warehouse, long location) {
        // Row order decides overlaps: the first row whose every set dimension equals the stock's
        // value wins. For example, rows (org 1) with priority 3 followed by (org 1, warehouse 5)
        // with priority 1 give stock in warehouse 5 priority 3.
        for (DynamicObject entry : stockEntries) {
            if (fits(entry, "stockorg", stockOrg) && fits(entry, "warehouse", warehouse)
                    && fits(entry, "location", location)) {
                return entry.getInt("priority");
            }
        }
        return LAST_PRIORITY;
    }

    private static boolean fits(DynamicObject entry, String field, long value) {
        long id = entry.getLong(field);
        // A row dimension of 0 matches any value, including the 0 that MatchOrderCalFunc passes
        // for a missing column.
        return id == 0L || id == value;
    }

    public int getInvTypePriority(String invType) {
        return invTypePriority.getOrDefault(invType, LAST_PRIORITY);
    }

    public int getInvStatusPriority(String invStatus) {
        return invStatusPriority.getOrDefault(invStatus, LAST_PRIORITY);
    }
}
