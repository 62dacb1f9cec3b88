// Stand-in for the platform's expression: an expression text (SQL syntax) and the variables it names.
package kd.bos.entity.formula;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BOSExpression {
	private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|([A-Za-z_][A-Za-z0-9_.]*)(\\s*\\()?");
	private static final Set<String> WORDS = new HashSet<>(Arrays.asList("and", "or", "not", "is", "null", "in", "like", "true",
			"false", "between", "case", "when", "then", "else", "end"));
	private final String expr;

	public BOSExpression(String expr) {
		this.expr = expr;
	}

	public String getExpr() {
		return expr;
	}

	/** The names in the text that are neither quoted text, SQL words nor function names, in order. */
	public Set<String> getVars() {
		Set<String> vars = new LinkedHashSet<>();
		Matcher m = TOKEN.matcher(expr);
		while (m.find()) {
			if (m.group(1) != null && m.group(2) == null && !WORDS.contains(m.group(1).toLowerCase())) {
				vars.add(m.group(1));
			}
		}
		return vars;
	}
}
