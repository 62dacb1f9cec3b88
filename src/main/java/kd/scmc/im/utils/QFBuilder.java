/*
 * Collects QFilters through chained add calls and hands them out as a fresh array, which is empty
 * when nothing was added.
 */
package kd.scmc.im.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 过滤条件收集器，各条件之间为“并且”
 */
public class QFBuilder {

	private final List<QFilter> filters = new ArrayList<>();

	public QFBuilder add(String property, String cp, Object value) {
		return add(new QFilter(property, cp, value));
	}

	public QFBuilder add(QFilter filter) {
		filters.add(filter);
		return this;
	}

	public QFilter[] toArray() {
		return filters.toArray(new QFilter[0]);
	}
}
