// Stand-in for the platform's filter row: field path, compare operator (as in SQL), value, logic to the row before, brackets.
package kd.bos.entity.filter;

public class SimpleFilterRow {
	public String fieldName;
	public String compareType;
	public Object value;
	/** "and" or "or": how this row joins the row before it. */
	public String logic;
	public String leftBracket;
	public String rightBracket;

	public String getFieldName() {
		return fieldName;
	}
}
