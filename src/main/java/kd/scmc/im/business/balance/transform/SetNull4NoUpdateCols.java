/*
 * A balance-engine transform that sets to null, row by row, the bill columns named in a
 * comma-separated logic column, so the engine leaves the matching balance fields untouched for
 * that row. The target-to-source map turns each listed balance field name into its bill column.
 */
package kd.scmc.im.business.balance.transform;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.biz.balance.model.IDataTransform;

/**
 * 不更新库存字段置空-转换：逻辑列（如 noupdateinvfields）按行列出不更新库存的余额字段（逗号分隔），
 * 这些字段对应的单据列置为null，余额引擎不更新为null的列
 */
public class SetNull4NoUpdateCols implements IDataTransform {

    private String logicColKey;

    /** 余额字段 - 单据字段 */
    private Map<String, String> targetSrcColMap;

    public SetNull4NoUpdateCols(String logicColKey, Map<String, String> targetSrcColMap) {
        this.logicColKey = logicColKey;
        this.targetSrcColMap = targetSrcColMap;
    }

    public DataSet doTransform(DataSet srcData) {
        RowMeta rowMeta = srcData.getRowMeta();
        // When the logic column is absent, the data set is returned unchanged.
        if (rowMeta.getFieldIndex(logicColKey, false) == -1) {
            return srcData;
        }
        return srcData.map(new MapFunction() {
            private static final long serialVersionUID = 1L;

            public Object[] map(Row row) {
                Object[] data = RowUtil.toArray(row);
                String fields = row.getString(logicColKey);
                // A null list leaves the row as it is. Names are trimmed, and names missing from
                // the map or from the row meta are skipped, so "qty, baseqty" nulls both mapped
                // columns.
                if (fields == null) {
                    return data;
                }
                for (String field : fields.split(",")) {
                    String srcCol = targetSrcColMap.get(field.trim());
                    int index = srcCol == null ? -1 : rowMeta.getFieldIndex(srcCol, false);
                    if (index != -1) {
                        data[index] = null;
                    }
                }
                return data;
            }

            public RowMeta getResultRowMeta() {
                // Columns are only set to null, never added or removed, so the input meta still
                // describes the output.
                return rowMeta;
            }
        });
    }
}
