// Stand-in for the platform's list filter column: a column of a list's filter panel, by field name.
package kd.bos.filter;

public class FilterColumn {
	private final String fieldName;

	public FilterColumn(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}
}
