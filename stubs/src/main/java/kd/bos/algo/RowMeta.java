// Stand-in for the platform's DataSet columns, found by name without regard to case.
package kd.bos.algo;

public class RowMeta {
	private final Field[] fields;

	public RowMeta(Field[] fields) {
		this.fields = fields;
	}

	public Field[] getFields() {
		return fields;
	}

	public Field getField(int index) {
		return fields[index];
	}

	public Field getField(String name) {
		return fields[getFieldIndex(name)];
	}

	public int getFieldCount() {
		return fields.length;
	}

	public String[] getFieldNames() {
		String[] names = new String[fields.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = fields[i].getName();
		}
		return names;
	}

	public int getFieldIndex(String name) {
		return getFieldIndex(name, true);
	}

	/** The column's index; -1 for an unknown name unless it is required. */
	public int getFieldIndex(String name, boolean required) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equalsIgnoreCase(name)) {
				return i;
			}
		}
		if (required) {
			throw new IllegalArgumentException("field " + name + " not in DataSet");
		}
		return -1;
	}
}
