// Stand-in for the platform's query filter: a property, a compare and a value, with nested and/or filters.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QFilter implements Serializable {
	private static final long serialVersionUID = 1L;
	private String property;
	private final String cp;
	private Object value;
	private final List<QFilterNest> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	public QFilter(String property, String cp) {
		this(property, cp, null);
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	/** Replaces the property (the platform's internal setter). */
	public void __setProperty(String property) {
		this.property = property;
	}

	public void __setValue(Object value) {
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		nests.add(new QFilterNest("and", filter));
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		nests.add(new QFilterNest("or", filter));
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public List<QFilterNest> getNests(boolean deep) {
		return new ArrayList<>(nests);
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
		for (QFilterNest nest : nests) {
			sb.append(' ').append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
		}
		return sb.toString();
	}

	public static class QFilterNest implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String op;
		private final QFilter filter;

		public QFilterNest(String op, QFilter filter) {
			this.op = op;
			this.filter = filter;
		}

		public String getOp() {
			return op;
		}

		public QFilter getFilter() {
			return filter;
		}
	}
}
