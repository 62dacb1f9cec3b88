/*
 * Runs each metric calculator through its factory for a month or a year and checks the values
 * pushed per scope. ALL covers every org, C10 covers the company of orgs 11 and 12, and O20 covers
 * org 20. The same bills exist as both salout and purin, so a saleissue metric and a purinv metric
 * read identical data. The yearly purinv results also count the April bill.
 */
package kd.scmc.im.business.productvalue.caculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.standin.Store;
import kd.scmc.im.business.productvalue.ProductValueTestBase;

/**
 * Each metric on the same bills: in March 2026 org 11 has a bill made 3 days late with a source bill, audited 2 hours
 * after it was made; org 12 a bill made the same day, audited after 4 hours; org 20 a bill made 2 days late with one
 * of two entries from a source bill, audited after 6 hours. Orgs 11 and 12 belong to company C10. An April bill and
 * an unaudited bill lie outside the March counts.
 */
public class ProductValueMetricsCalculatorTest extends ProductValueTestBase {

	@Before
	public void bills() {
		orgs();
		for (String kind : new String[] { "salout", "purin" }) {
			bill(kind, ORG_A, "C", "2026-03-02T10:00:00", "2026-03-02T00:00:00", "2026-03-05T10:00:00", "2026-03-05T12:00:00", 500L);
			bill(kind, ORG_B, "C", "2026-03-10T08:00:00", "2026-03-10T00:00:00", "2026-03-10T09:00:00", "2026-03-10T13:00:00");
			// The trailing values give one entry per value; 0L leaves that entry without a source
			// bill and 700L gives it one.
			bill(kind, ORG_ALONE, "C", "2026-03-20T08:00:00", "2026-03-20T00:00:00", "2026-03-22T08:00:00", "2026-03-22T14:00:00", 0L, 700L);
			bill(kind, ORG_A, "C", "2026-03-28T08:00:00", "2026-04-01T00:00:00", "2026-04-05T08:00:00", "2026-04-05T09:00:00", 800L);
			bill(kind, ORG_B, "B", "2026-03-11T08:00:00", "2026-03-11T00:00:00", "2026-03-15T08:00:00", null, 900L);
		}
	}

	/**
	 * Fails at once if calculate() reports false, before the pushed values are read.
	 */
	private static String run(String metric, String period) {
		assertTrue(ProductValueMetricsCalculatorFactory.getCalculator(metric, period).calculate());
		return pushed(metric, period).toString();
	}

	@Test
	public void transferRates() {
		// Counted per bill, not per entry: org 20 has one source-linked entry of two yet scores
		// 100. C10 is 1 of 2 bills and ALL is 2 of 3; the year adds the linked April bill, giving
		// 2/3 and 3/4.
		assertEquals("{ALL=66.67, C10=50.00, O20=100.00}", run("docs_cr_saleissue_m", "2026-03"));
		assertEquals("{ALL=75.00, C10=66.67, O20=100.00}", run("docs_cr_purinv_y", "2026"));
	}

	@Test
	public void supplementCounts() {
		assertEquals("{ALL=2, C10=1, O20=1}", run("docs_timeliness_sq_saleissue_m", "2026-03"));
		assertEquals("{ALL=3, C10=2, O20=1}", run("docs_timeliness_sq_purinv_y", "2026"));
	}

	@Test
	public void supplementTimes() {
		// The values fit whole days from the first timestamp to the third, less one, averaged over
		// late bills. In March that is 3−1=2 for org 11 and 2−1=1 for org 20, so ALL is 1.50. The
		// year adds the April bill at 8−1=7, so C10 is (2+7)/2=4.50.
		assertEquals("{ALL=1.50, C10=2.00, O20=1.00}", run("docs_timeliness_suptime_saleissue_m", "2026-03"));
		assertEquals("{ALL=3.33, C10=4.50, O20=1.00}", run("docs_timeliness_suptime_purinv_y", "2026"));
		for (String kind : new String[] { "salout", "purin" }) {
			bill(kind, ORG_ALONE, "C", "2026-05-10T23:00:00", "2026-05-10T00:00:00", "2026-05-11T01:00:00", "2026-05-11T02:00:00");
		}
		// The May bill is late by one calendar day but only two hours, and so adds 0.00.
		assertEquals("{ALL=0.00, O20=0.00}", run("docs_timeliness_suptime_saleissue_m", "2026-05"));
		assertEquals("{ALL=0.00, O20=0.00}", run("docs_timeliness_suptime_purinv_m", "2026-05"));
	}

	@Test
	public void supplementRates() {
		assertEquals("{ALL=66.67, C10=50.00, O20=100.00}", run("docs_timeliness_saleissue_m", "2026-03"));
		assertEquals("{ALL=75.00, C10=66.67, O20=100.00}", run("docs_timeliness_purinv_y", "2026"));
	}

	@Test
	public void addedBillCounts() {
		assertEquals("{ALL=3, C10=2, O20=1}", run("docs_add_saleissue_m", "2026-03"));
		assertEquals("{ALL=4, C10=3, O20=1}", run("docs_add_purinv_y", "2026"));
	}

	@Test
	public void approvalTimes() {
		assertEquals("{ALL=4.00, C10=3.00, O20=6.00}", run("approval_timeliness_saleissue_m", "2026-03"));
		// Hours from the fourth to the fifth timestamp: 2, 4 and 6 in March. The April bill adds
		// 1, so C10 is 7/3=2.33 and ALL is 13/4=3.25.
		assertEquals("{ALL=3.25, C10=2.33, O20=6.00}", run("approval_timeliness_purinv_y", "2026"));
	}

	@Test
	public void aDecemberPeriodEndsAtTheNextJanuary() {
		bill("salout", ORG_ALONE, "C", "2025-12-31T08:00:00", "2025-12-31T23:59:59", "2025-12-31T09:00:00", "2025-12-31T10:00:00");
		bill("salout", ORG_ALONE, "C", "2025-12-01T08:00:00", "2025-12-01T00:00:00", "2025-12-01T09:00:00", "2025-12-01T10:00:00");
		bill("salout", ORG_ALONE, "C", "2026-01-01T00:00:00", "2026-01-01T00:00:00", "2026-01-01T09:00:00", "2026-01-01T10:00:00");
		// The bill stamped 2025-12-31T23:59:59 counts and the one at 2026-01-01T00:00:00 does not,
		// so the period end is exclusive.
		assertEquals("{ALL=2, O20=2}", run("docs_add_saleissue_m", "2025-12"));
	}

	@Test
	public void inventoryCountAccuracyByYear() {
		long[][] bills = { { ORG_A, 2026 }, { ORG_ALONE, 2026 }, { ORG_B, 2025 } };
		for (long[] b : bills) {
			long id = Store.nextId();
			sql("insert into t_im_invcountbill (fid, forgid, fbillstatus, fbiztime) values (?,?,?,?)", id, b[0], "C", at(b[1] + "-06-01T00:00:00"));
			for (int qty = 1; qty <= 3; qty++) {
				// Org 11 miscounts one of three entries (2/3) and org 20 two of three (1/3). Org
				// 12's count lies in 2025, so ALL is 3 of 6 = 50.00.
				sql("insert into t_im_invcountbillentry (fentryid, fid, fqty, fqtyacc) values (?,?,?,?)", Store.nextId(), id, qty,
						b[0] == ORG_A && qty == 3 ? 4 : b[0] == ORG_ALONE && qty > 1 ? 0 : qty);
			}
		}
		assertEquals("{ALL=50.00, C10=66.67, O20=33.33}", run("im_inventoryaccuracy_y", "2026"));
	}

	@Test
	public void anOrgMissingFromTheOrgTableGetsOnlyTheOverallRow() {
		bill("salout", 99L, "C", "2026-03-02T10:00:00", "2026-03-02T00:00:00", "2026-03-02T10:00:00", "2026-03-02T11:00:00");
		// Org 99 raises ALL from 3 to 4, while C10 and O20 stay as before and no row is added for
		// it.
		assertEquals("{ALL=4, C10=2, O20=1}", run("docs_add_saleissue_m", "2026-03"));
	}
}
