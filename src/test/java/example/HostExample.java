/*
 * Seeds orgs, an org structure, purchase-in and sales-out bills and pending indicator periods,
 * then runs ProductValueCalTask once with an empty parameter map. It prints the rows written to
 * t_gbs_indicatdata and how many period rows remain.
 */
package example;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.standin.Store;
import kd.scmc.im.business.productvalue.task.ProductValueCalTask;

/**
 * Plays the platform's part: sets up the store, the current user and orgs, puts bills in, runs the product-value
 * task as the scheduler would and prints what it pushed to the indicator service.
 */
public class HostExample {

	public static void main(String[] args) {
		// Sets current user 1 and org 11, which is one of the warehouse orgs seeded below.
		RequestContext context = RequestContext.getOrCreate();
		context.setCurrUserId(1L);
		context.setOrgId(11L);
		Store.execute("insert into t_org_org (fid, fnumber, fname, fiscompany) values (10, 'C10', 'Company', '1'), "
				+ "(11, 'W11', 'North warehouse org', '0'), (20, 'W20', 'South warehouse org', '0')");
		Store.execute("insert into t_org_structure (fid, forgid, fview, fparentid) values (1, 10, '05', 0), (2, 11, '05', 10), "
				+ "(3, 11, '10', 0), (4, 20, '10', 0)");
		long id = 1000;
		for (String kind : new String[] { "purin", "salout" }) {
			for (int day = 1; day <= 4; day++) {
				// Even days go to org 11 and odd days to org 20, so each org gets two bills of
				// each kind.
				long org = day % 2 == 0 ? 11L : 20L;
				// Both day and day + day % 2 stay at most 4, so each fits after the fixed 0 as a
				// valid day of the month.
				Timestamp biz = Timestamp.valueOf("2026-11-0" + day + " 09:00:00");
				// Odd days are created one day after their business time and even days on it, and
				// the audit follows creation by day hours, so day 3 is audited three hours after
				// it is created.
				Timestamp created = Timestamp.valueOf("2026-11-0" + (day + day % 2) + " 10:00:00");
				Store.execute("insert into t_im_" + kind + "bill (fid, forgid, fbillstatus, fbiztime, fbookdate, fcreatetime, fauditdate) "
						+ "values (?,?,?,?,?,?,?)", ++id, org, "C", biz, biz, created, new Timestamp(created.getTime() + day * 3600_000L));
				// Days 3 and 4 get source bill 7 on their entry, and days 1 and 2 get 0.
				Store.execute("insert into t_im_" + kind + "billentry_r (fentryid, fid, fsrcbillid) values (?,?,?)", id + 500, id, day > 2 ? 7L : 0L);
			}
		}
		String[] metrics = { "docs_add_purinv_m", "docs_add_saleissue_m", "docs_cr_saleissue_m", "docs_timeliness_purinv_m",
				"approval_timeliness_saleissue_m", "docs_add_saleissue_y" };
		for (String metric : metrics) {
			// Yearly metrics, which end in _y, get a year period and the rest get a month period.
			Store.execute("insert into t_gbs_indicatperiod (fid, fnumber, fperiod) values (?,?,?)", ++id, metric,
					metric.endsWith("_y") ? "2026" : "2026-11");
		}

		new ProductValueCalTask().execute(context, new HashMap<>());

		System.out.println("metric | period | org | value");
		for (Map<String, Object> row : Store.query("select fnumber, fperiod, forgnumber, fvalue from t_gbs_indicatdata order by fnumber, forgnumber")) {
			System.out.println(row.values().stream().map(v -> v.toString().trim()).reduce((a, b) -> a + " | " + b).orElse(""));
		}
		System.out.println("periods still pending: " + Store.query("select count(*) n from t_gbs_indicatperiod").get(0).get("n"));
	}
}
