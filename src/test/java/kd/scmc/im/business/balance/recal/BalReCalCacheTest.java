/*
 * Exercises BalReCalCache's statically held progress state for one recalculation task. This covers
 * the running flag, the start period by date, per-task percent and text, overall recalculation
 * percent and batch count, and then their removal. A nanoTime task id keeps this task's entries
 * apart from others in the same cache.
 */
package kd.scmc.im.business.balance.recal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class BalReCalCacheTest {

	@Test
	public void progressOfARecalculation() {
		Long taskId = System.nanoTime();
		Date start = new Date();
		BalReCalCache.setRunning(taskId);
		BalReCalCache.setStartDate(start, 202401L);
		BalReCalCache.setTaskPercent(taskId, 40, "rule 2 of 5");
		BalReCalCache.setReCalPercent(2, 3, "balance 2 of 3");
		BalReCalCache.setBatchCount(300);

		assertTrue(BalReCalCache.isRunning(taskId));
		// A different Date with the same millis still finds 202401, so the lookup goes by date
		// value.
		assertEquals(Long.valueOf(202401L), BalReCalCache.getStartDate(new Date(start.getTime())));
		assertEquals(40, BalReCalCache.getTaskInfo(taskId).getIntValue(BalReCalCache.PERCENT));
		assertEquals("rule 2 of 5", BalReCalCache.getTaskInfo(taskId).getString(BalReCalCache.TEXT));
		// Two of three gives 66 rather than 67, so the percent is truncated (200 / 3 = 66.67).
		assertEquals(66, BalReCalCache.getReCalPercent().getIntValue(BalReCalCache.PERCENT));
		assertEquals(300, BalReCalCache.getBatchCount());

		BalReCalCache.removeRunning(taskId);
		BalReCalCache.clearTaskPercent(taskId);
		assertFalse(BalReCalCache.isRunning(taskId));
		assertEquals(0, BalReCalCache.getTaskInfo(taskId).getIntValue(BalReCalCache.PERCENT));
		// Once cleared, getTaskInfo returns percent 0 and the text "cache not find" rather than
		// null.
		assertEquals("cache not find", BalReCalCache.getTaskInfo(taskId).getString(BalReCalCache.TEXT));
	}
}
