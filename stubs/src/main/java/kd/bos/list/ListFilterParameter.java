// Stand-in for the platform's list filter parameter: the filter a plug-in sets on a list before it opens.
package kd.bos.list;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
	private QFilter filter;

	public QFilter getFilter() {
		return filter;
	}

	public void setFilter(QFilter filter) {
		this.filter = filter;
	}
}
