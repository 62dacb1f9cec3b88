// Stand-in for the platform's entry grid control: records column properties set and whether cell updates are stopped.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

public class EntryGrid extends Control {
	private boolean stopUpdateCell;
	/** Column properties by "column.property". */
	private final Map<String, Object> columnProperties = new HashMap<>();

	public EntryGrid(String key) {
		super(key);
	}

	public boolean isStopUpdateCell() {
		return stopUpdateCell;
	}

	public void setStopUpdateCell(boolean stopUpdateCell) {
		this.stopUpdateCell = stopUpdateCell;
	}

	public void setColumnProperty(String column, String property, Object value) {
		columnProperties.put(column + "." + property, value);
	}

	public Object getColumnProperty(String column, String property) {
		return columnProperties.get(column + "." + property);
	}

	private int[] selectRows = new int[0];

	/** The rows the user selected. */
	public int[] getSelectRows() {
		return selectRows;
	}

	public void selectRows(int... rows) {
		selectRows = rows;
	}
}
