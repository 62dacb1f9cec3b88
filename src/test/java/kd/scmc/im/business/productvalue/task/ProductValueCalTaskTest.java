/*
 * Runs ProductValueCalTask against periods written into t_gbs_indicatperiod and checks its three
 * effects: values pushed for each pending metric and period, pending rows removed once computed,
 * and schedules disabled only when every pending period succeeded.
 */
package kd.scmc.im.business.productvalue.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.Store;
import kd.scmc.im.business.productvalue.ProductValueTestBase;

public class ProductValueCalTaskTest extends ProductValueTestBase {

	private static void pending(String metric, String period) {
		sql("insert into t_gbs_indicatperiod (fid, fnumber, fperiod) values (?,?,?)", Store.nextId(), metric, period);
	}

	private static List<Map<String, Object>> pendingRows() {
		return Store.query("select fnumber, fperiod from t_gbs_indicatperiod order by fnumber, fperiod");
	}

	private static int disabledSchedules() {
		return Store.query("select fnumber from t_gbs_indicatschedule where fenable = '0'").size();
	}

	@Test
	public void runsPendingPeriodsClearsThemAndDisablesTheSchedule() {
		orgs();
		bill("salout", ORG_A, "C", "2026-03-02T10:00:00", "2026-03-02T00:00:00", "2026-03-02T11:00:00", "2026-03-02T12:00:00");
		bill("purin", ORG_ALONE, "C", "2026-03-05T10:00:00", "2026-03-05T00:00:00", "2026-03-05T11:00:00", "2026-03-05T13:00:00");
		pending("docs_add_saleissue_m", "2026-03");
		pending("docs_add_purinv_y", "2026");

		new ProductValueCalTask().execute(RequestContext.get(), new HashMap<>());

		// Only org 11 has a sales-out bill and only org 20 a purchase-in bill, so each metric has
		// just one group row.
		assertEquals("{ALL=1, C10=1}", pushed("docs_add_saleissue_m", "2026-03").toString());
		assertEquals("{ALL=1, O20=1}", pushed("docs_add_purinv_y", "2026").toString());
		assertTrue(pendingRows().isEmpty());
		// All 25 metric numbers get a disabled schedule row, not only the two that were pending.
		assertEquals(25, disabledSchedules());
	}

	@Test
	public void aPeriodOfTheWrongFormFailsStaysAndKeepsTheScheduleOn() {
		orgs();
		pending("docs_add_saleissue_m", "2026");
		pending("docs_add_saleissue_m", "2026-04");

		new ProductValueCalTask().execute(RequestContext.get(), new HashMap<>());

		// The well-formed period still runs with no bills and pushes only the overall 0. The bare
		// year given to a monthly metric stays pending and keeps every schedule enabled.
		assertEquals("{ALL=0}", pushed("docs_add_saleissue_m", "2026-04").toString());
		assertEquals(1, pendingRows().size());
		assertEquals("2026", pendingRows().get(0).get("fperiod").toString().trim());
		assertEquals(0, disabledSchedules());
	}
}
