// Stand-in for the platform's formula engine: evaluates an expression (SQL syntax) in the H2 store, the variables bound.
package kd.bos.formula;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.standin.RowsDataSet;

public class FormulaEngine {
	private static final java.util.Set<String> WORDS = new java.util.HashSet<>(java.util.Arrays.asList("and", "or", "not", "case",
			"when", "then", "else", "end", "null", "is", "in", "like", "true", "false", "between"));

	/** The variables an expression reads: its names (dotted paths too) outside quotes, less keywords and functions. */
	public static String[] extractVariables(String expr) {
		java.util.Set<String> names = new java.util.LinkedHashSet<>();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("'[^']*'|([A-Za-z_][\\w.]*)(\\s*\\()?").matcher(expr);
		while (m.find()) {
			if (m.group(1) != null && m.group(2) == null && !WORDS.contains(m.group(1).toLowerCase())) {
				names.add(m.group(1));
			}
		}
		return names.toArray(new String[0]);
	}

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

	public static Object execExcelFormula(String expr, Map<String, Object> context) {
		return execExcelFormula(expr, context, null);
	}
}
