/*
 * Maps each row of a data set so that the listed fields become zero while every other column and
 * the row layout stay as they were. Field positions are looked up once, in the constructor,
 * against the given row meta, and map then reuses them for every row.
 */
package kd.scmc.im.business.balance.baseunitonly;

import java.util.List;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;

/**
 * 根据基本单位更新汇总数量-转换函数
 */
class UpdateInvByBaseUnitOnlyFunc extends MapFunction {

    private static final long serialVersionUID = -1496029047223379708L;

    private RowMeta rowMeta;

    private int[] fieldsIndex;

    UpdateInvByBaseUnitOnlyFunc(RowMeta rowMeta, List<String> noUpdateFields) {
        this.rowMeta = rowMeta;
        buildFieldsIndex(noUpdateFields);
    }

    private void buildFieldsIndex(List<String> noUpdateFields) {
        fieldsIndex = new int[noUpdateFields.size()];
        for (int i = 0; i < noUpdateFields.size(); i++) {
            String field = noUpdateFields.get(i);
            // An index of -1 marks a field that is not in the meta, and map skips it, so an
            // unknown name is ignored rather than failing.
            fieldsIndex[i] = rowMeta.getFieldIndex(field, false);
        }
    }

    public Object[] map(Row row) {
        Object[] data = RowUtil.toArray(row);
        for (int index : fieldsIndex) {
            if (index == -1) {
                continue;
            }
            // Writes an Integer zero into the copied array, so the source row itself is left
            // untouched.
            data[index] = 0;
        }
        return data;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // The output keeps the input meta, because zeroing a field changes its values but never
        // its columns or types.
        return rowMeta;
    }

}
