// Stand-in for the platform's report list control: its rows (the report model) and the rows the user selected.
package kd.bos.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.EntryState;
import kd.bos.form.control.Control;

public class ReportList extends Control {
	private final List<DynamicObject> rows;
	private final EntryState entryState = new EntryState();

	public ReportList(String key, List<DynamicObject> rows) {
		super(key);
		this.rows = rows;
	}

	public IReportListModel getReportModel() {
		return rows::get;
	}

	public EntryState getEntryState() {
		return entryState;
	}
}
