// Stand-in for the platform's date filter column: records the must-input flag and default value a list shows.
package kd.bos.filter;

public class CommonDateFilterColumn extends FilterColumn {
	private boolean mustInput;
	private Object defaultValue;

	public CommonDateFilterColumn(String fieldName, boolean mustInput, Object defaultValue) {
		super(fieldName);
		this.mustInput = mustInput;
		this.defaultValue = defaultValue;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isMustInput() {
		return mustInput;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}
}
