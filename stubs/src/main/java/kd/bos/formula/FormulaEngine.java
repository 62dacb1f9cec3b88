// Stand-in for the platform's formula engine: evaluates an expression (SQL syntax) in the H2 store, the variables bound.
package kd.bos.formula;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.standin.RowsDataSet;

public class FormulaEngine {
	/** The expression's value over one row of the context's variables; the function map is not used by the stand-in. */
	public static Object execExcelFormula(String expr, Map<String, Object> context, Map<String, Object> functions) {
		List<String> names = new ArrayList<>(context.keySet());
		Object[] row = new Object[names.size()];
		for (int i = 0; i < row.length; i++) {
			row[i] = context.get(names.get(i));
		}
		try (DataSet result = RowsDataSet.of(names, Collections.singletonList(row)).select(new String[] { expr + " as result" })) {
			return result.next().get(0);
		}
	}
}
