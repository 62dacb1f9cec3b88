/*
 * Immutable pair of period bounds where start is inside the range and end is not, so adjacent
 * periods can share one boundary value without overlapping.
 */
package kd.scmc.im.business.productvalue.pojo;

import java.time.LocalDateTime;

/**
 * 指标期间的时间范围：开始时间包含，结束时间不包含
 */
public class DateRange {

	private final LocalDateTime start;

	private final LocalDateTime end;

	public DateRange(LocalDateTime start, LocalDateTime end) {
		this.start = start;
		this.end = end;
	}

	public LocalDateTime getStart() {
		return start;
	}

	public LocalDateTime getEnd() {
		return end;
	}
}
