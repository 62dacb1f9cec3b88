// Stand-in for the platform's filter-panel init event of a list: the panel's columns, found by field name.
package kd.bos.form.events;

import java.util.Arrays;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
	private final List<FilterColumn> columns;

	public FilterContainerInitArgs(FilterColumn... columns) {
		this.columns = Arrays.asList(columns);
	}

	public FilterColumn getFilterColumn(String fieldName) {
		for (FilterColumn column : columns) {
			if (column.getFieldName().equalsIgnoreCase(fieldName)) {
				return column;
			}
		}
		return null;
	}
}
