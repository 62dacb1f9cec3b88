// Stand-in for the platform's filter builder: turns a filter condition into an expression script (SQL syntax,
// field paths as variables) that BOSExpression and FormulaEngine evaluate.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.entity.MainEntityType;

public class FilterBuilder {
	private final MainEntityType entityType;
	private final FilterCondition condition;

	public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
		this.entityType = entityType;
		this.condition = condition;
	}

	private String[] script;

	/** Builds the script; the flag (filters on entry rows) has nothing to change here. */
	public void buildFilter(boolean buildEntryFilter) {
		script = build();
	}

	public void buildFilter() {
		buildFilter(false);
	}

	/** The rows as one filter: the first row's compare with each later row joined by its logic; null without rows. */
	public kd.bos.orm.query.QFilter getQFilter() {
		kd.bos.orm.query.QFilter filter = null;
		for (SimpleFilterRow row : condition.getFilterRow()) {
			kd.bos.orm.query.QFilter next = new kd.bos.orm.query.QFilter(row.fieldName, row.compareType, row.value);
			filter = filter == null ? next : "or".equalsIgnoreCase(row.logic) ? filter.or(next) : filter.and(next);
		}
		return filter;
	}

	/** One script for the whole condition; a row on a field the entity does not have is an error. */
	public String[] buildFilterScript() {
		return script != null ? script : build();
	}

	private String[] build() {
		StringBuilder script = new StringBuilder();
		for (SimpleFilterRow row : condition.getFilterRow()) {
			if (entityType.findProperty(row.fieldName.split("\\.")[0]) == null) {
				throw new IllegalArgumentException("no field " + row.fieldName + " in " + entityType.getName());
			}
			if (script.length() > 0) {
				script.append(' ').append(row.logic == null ? "and" : row.logic).append(' ');
			}
			script.append(row.leftBracket == null ? "" : row.leftBracket).append(row.fieldName).append(' ').append(row.compareType);
			if (row.value != null) {
				script.append(' ').append(literal(row.value));
			}
			script.append(row.rightBracket == null ? "" : row.rightBracket);
		}
		return new String[] { script.toString() };
	}

	private static String literal(Object value) {
		if (value instanceof Collection) {
			List<String> items = new ArrayList<>();
			for (Object item : (Collection<?>) value) {
				items.add(literal(item));
			}
			return "(" + String.join(", ", items) + ")";
		}
		if (value instanceof Number || value instanceof Boolean) {
			return value.toString();
		}
		return "'" + value.toString().replace("'", "''") + "'";
	}
}
