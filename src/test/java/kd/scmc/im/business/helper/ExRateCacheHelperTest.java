/*
 * Checks ExRateCacheHelper: getExRate serves a cached rate, while queryExRate reads the table each
 * time. It also checks the cases that give one or null: the same currency on both sides, a zero
 * currency and a missing rate.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Test;

import kd.scmc.im.business.StoreTestBase;

public class ExRateCacheHelperTest extends StoreTestBase {

	@Test
	public void ratesAreCachedOrQueriedDirectly() {
		// The query date lies between the two effective dates, so the earlier rate 7.1 applies.
		sql("insert into t_bd_exrate (fid, fexctable, forgcur, fcur, feffectdate, fexcval) values (1,901,2,3,?,7.1),(2,901,2,3,?,7.2)",
				at("2026-01-01T00:00"), at("2026-06-01T00:00"));
		Date date = at("2026-03-01T00:00");
		assertEquals(0, new BigDecimal("7.1").compareTo(ExRateCacheHelper.getExRate(901L, 2L, 3L, date)));
		sql("update t_bd_exrate set fexcval = 8 where fid = 1");
		// The table now holds 8, but getExRate still gives 7.1 because the first lookup was
		// cached.
		assertEquals(0, new BigDecimal("7.1").compareTo(ExRateCacheHelper.getExRate(901L, 2L, 3L, date)));
		assertEquals(0, new BigDecimal("8").compareTo(ExRateCacheHelper.queryExRate(901L, 2L, 3L, date)));
		// The same currency on both sides gives exactly one.
		assertEquals(BigDecimal.ONE, ExRateCacheHelper.queryExRate(901L, 3L, 3L, date));
	}

	@Test
	public void aZeroCurrencyOrAMissingRateGivesNone() {
		Date date = at("2026-03-01T00:00");
		assertNull(ExRateCacheHelper.getExRate(902L, 0L, 3L, date));
		// Only 2 to 3 is stored, so 3 to 2 gives null rather than an inverse.
		assertNull(ExRateCacheHelper.queryExRate(902L, 3L, 2L, date));
	}
}
