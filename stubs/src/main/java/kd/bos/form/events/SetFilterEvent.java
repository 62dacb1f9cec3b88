// Stand-in for the platform's list set-filter event: the list's main-org filter and the filters plug-ins add.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent {
	private final QFilter mainOrgQFilter;
	private final List<QFilter> qFilters = new ArrayList<>();

	public SetFilterEvent(QFilter mainOrgQFilter) {
		this.mainOrgQFilter = mainOrgQFilter;
	}

	public QFilter getMainOrgQFilter() {
		return mainOrgQFilter;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}
}
