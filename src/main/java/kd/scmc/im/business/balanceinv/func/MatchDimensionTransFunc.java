/*
 * Copies each row and writes a key built from the match fields into the target field. Demand and
 * supply rows with equal values in the same field order therefore get equal keys.
 */
package kd.scmc.im.business.balanceinv.func;

import java.util.List;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 把匹配字段的值依次拼为匹配键（每个值后接"$"，空值为"null"），写入目标字段
 */
public class MatchDimensionTransFunc extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;

    private final List<String> matchFields;

    private final String targetField;

    public MatchDimensionTransFunc(RowMeta rowMeta, List<String> matchFields, String targetField) {
        this.rowMeta = rowMeta;
        this.matchFields = matchFields;
        this.targetField = targetField;
    }

    @Override
    public Object[] map(Row row) {
        Object[] values = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.get(i);
        }
        StringBuilder key = new StringBuilder();
        for (String field : matchFields) {
            // Fields are appended in list order, each followed by $, and a null value appends the
            // text null; for example, values 1001 and null give 1001$null$.
            key.append(row.get(field)).append("$");
        }
        values[rowMeta.getFieldIndex(targetField)] = key.toString();
        return values;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
