/*
 * Maps each dataset row to a copy in which every configured target field holds its formula's
 * result. Each formula is evaluated with variables read from companion columns of the same row,
 * and the output keeps the input row layout given by rowMeta.
 */
package kd.scmc.im.business.balanceinv.func;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.formula.FormulaEngine;

/**
 * 按字段计算公式取值：公式的变量取自查询出的"变量_XX"列，结果写入目标字段
 */
public class BillFormulaValueTransFunc extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;

    /**
     * Maps a target field name to its formula text; every key must be a field of rowMeta.
     */
    private final Map<String, String> formulaMap;

    public BillFormulaValueTransFunc(RowMeta rowMeta, Map<String, String> formulaMap) {
        this.rowMeta = rowMeta;
        this.formulaMap = formulaMap;
    }

    @Override
    public Object[] map(Row row) {
        Object[] values = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.get(i);
        }
        for (Map.Entry<String, String> formula : formulaMap.entrySet()) {
            Map<String, Object> variables = new HashMap<>();
            for (String variable : FormulaEngine.extractVariables(formula.getValue())) {
                // A formula variable is read from the column named after it plus _XX, so variable
                // qty comes from column qty_XX and the query must select those columns.
                variables.put(variable, row.get(variable + "_XX"));
            }
            values[rowMeta.getFieldIndex(formula.getKey())] = FormulaEngine.execExcelFormula(formula.getValue(), variables,
                    null);
        }
        return values;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
