/*
 * Adds sort keys to each stock supply row. These are a running supply order, the
 * org/warehouse/location, stock status and stock type priorities from the supply policy, and the
 * supplying org's priority from the supply relation. Values that neither the policy nor the
 * relation lists get LAST_PRIORITY.
 */
package kd.scmc.im.business.balanceinv.func;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.scmc.im.business.balanceinv.pojo.SupplyPolicy;
import kd.scmc.im.business.balanceinv.pojo.SupplyRelation;

/**
 * 库存供应的排序值：库存组织/仓库/库位优先级、供应组织优先级、库存状态与库存类型优先级（按供应策略与供应关系），
 * 供应顺序为行的原顺序
 */
public class MatchOrderCalFunc extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final SupplyPolicy supplyPolicy;

    private final RowMeta rowMeta;

    private final SupplyRelation supplyRelation;

    /**
     * This counter is kept across map calls on the same instance, so rows are numbered 1, 2, 3 in
     * the order this function sees them.
     */
    private int supplyOrder = 0;

    public MatchOrderCalFunc(SupplyPolicy supplyPolicy, RowMeta rowMeta, SupplyRelation supplyRelation) {
        this.supplyPolicy = supplyPolicy;
        this.rowMeta = rowMeta;
        this.supplyRelation = supplyRelation;
    }

    @Override
    public Object[] map(Row row) {
        Object[] values = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.get(i);
        }
        values[rowMeta.getFieldIndex("supplyorder")] = ++supplyOrder;
        values[rowMeta.getFieldIndex("priority")] = supplyPolicy.getPriority(id(row, "entryentity.stockorg"),
                id(row, "entryentity.stock"), id(row, "entryentity.stockindex"));
        // Without a supply relation, every row gets LAST_PRIORITY here, so the supplying org adds
        // no ordering.
        values[rowMeta.getFieldIndex("supplypriority")] = supplyRelation == null ? SupplyPolicy.LAST_PRIORITY
                : supplyRelation.getSupplyPriority(id(row, "entryentity.supplyorgunit"));
        values[rowMeta.getFieldIndex("invstatuspriority")] = supplyPolicy
                .getInvStatusPriority(text(row, "entryentity.stockstatus"));
        values[rowMeta.getFieldIndex("invtypepriority")] = supplyPolicy
                .getInvTypePriority(text(row, "entryentity.stocktype"));
        return values;
    }

    private long id(Row row, String field) {
        // A column absent from the row layout, or a null value, becomes 0. Such a row only matches
        // policy lines left empty in that dimension, and a non-numeric value makes Long.parseLong
        // throw.
        Object value = rowMeta.getFieldIndex(field, false) < 0 ? null : row.get(field);
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    /**
     * Applies the same absence rule as id, but returns null instead of 0.
     */
    private String text(Row row, String field) {
        Object value = rowMeta.getFieldIndex(field, false) < 0 ? null : row.get(field);
        return value == null ? null : value.toString();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
