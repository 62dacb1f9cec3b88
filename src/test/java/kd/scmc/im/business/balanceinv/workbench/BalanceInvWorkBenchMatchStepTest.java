/*
 * Runs the workbench match step over demands seeded through BalanceInvTestBase. It reads the match
 * detail entries the step leaves in the shared BalanceInvContext. Each entry is flattened to a
 * "demand/supply/qty/strategy/advice" string so whole result sets can be compared. The cases cover
 * lot matching, an unmatched material, and a safe-stock reserve that shrinks what a balance may
 * give.
 */
package kd.scmc.im.business.balanceinv.workbench;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.balanceinv.BalanceInvContext;
import kd.scmc.im.business.balanceinv.BalanceInvTestBase;
import kd.scmc.im.business.balanceinv.pojo.StepResult;
import kd.scmc.im.business.balanceinv.workbench.steps.impl.BalanceInvWorkBenchMatchStep;

public class BalanceInvWorkBenchMatchStepTest extends BalanceInvTestBase {

	/** Each result entry as "demand entry/supply entry/matched base qty/adjustment/advice". */
	private static List<String> results(BalanceInvContext ctx) {
		List<String> rows = new ArrayList<>();
		for (DynamicObject e : ctx.getMatchDetailEntries()) {
			// The quantity goes through stripTrailingZeros so 5.00 prints as "5". Objects.toString
			// turns a missing strategy or advice into an empty field, so an unmatched row reads
			// like "id/0/0//A".
			rows.add(e.getLong("demandentryid") + "/" + e.getLong("supplybillentryid") + "/"
					+ e.getBigDecimal("matchbaseqty").stripTrailingZeros().toPlainString() + "/"
					+ Objects.toString(e.getString("adjuststrategy"), "") + "/" + Objects.toString(e.getString("advisetype"), ""));
		}
		return rows;
	}

	@Test
	public void demandMatchedExactlyThenByWildcardWithinLeadTime() {
		long d1 = demand(MAT, "L1", "8", "2026-03-10T00:00");
		long d2 = demand(MAT, null, "4", "2026-03-10T00:00");
		// This zero-quantity demand is referred to later as d1 + 2, which relies on demand()
		// handing out consecutive ids. It yields no result row.
		demand(MAT, "L1", "0", "2026-03-10T00:00");
		// Material 502 has no balance or order at all, so this demand stays unmatched.
		long d4 = demand(502L, "L1", "3", "2026-03-10T00:00");
		long bal = balance(ORG, MAT, "L1", "5");
		long po = order(MAT, "L1", "10", "2026-03-12T00:00");
		order(MAT, "L1", "10", "2026-03-15T00:00");
		// The second order, dated 03-15, appears in no expected row. Only the 03-12 order is drawn
		// on.
		BalanceInvContext ctx = context(ids(d1, d2, d1 + 2, d4));

		StepResult result = new BalanceInvWorkBenchMatchStep().execute();

		assertEquals("匹配数据量：3条，未匹配数据量：1条。", result.getMessage());
		List<String> rows = results(ctx);
		// Both lists are sorted before comparing, so the order in which the step writes entries
		// does not matter.
		rows.sort(null);
		List<String> expected = new ArrayList<>();
		// d1 needs 8 of lot L1. The balance of 5 gives 5 with strategy A, and the remaining 3 come
		// from the 03-12 order with strategy B.
		expected.add(d1 + "/" + bal + "/5/A/");
		expected.add(d1 + "/" + po + "/3/B/");
		// d2 has no lot yet still draws its 4 from the same order, which after d1 has 10 - 3 = 7
		// left.
		expected.add(d2 + "/" + po + "/4/B/");
		expected.add(d4 + "/0/0//A");
		expected.sort(null);
		assertEquals(expected, rows);
	}

	@Test
	public void safeStockIsKeptWhenTheSupplyOrgMayNotGiveIt() {
		long dimension = save(obj("msplan_plan_dimension", "number", "D1"));
		DynamicObject dim = BusinessDataServiceHelper.loadSingle(dimension, "msplan_plan_dimension");
		entry(dim, "entryentity", "associationobject", entity("bd_warehouse"), "supplyfield", "entryentity.stock");
		save(dim);
		// Safe quantity 4 is kept for warehouse WH in the warehouse dimension that the scheme is
		// set to below.
		save(obj("msplan_invlevel", "dimension", dimension, "dimvalue", WH + "$", "safeqty", new BigDecimal("4")));
		DynamicObject relation = obj("msbd_supplyrelation", "number", "SR", "enable", "1");
		// The only supply org is ORG with safeinvsupply false, so its safe stock may not be handed
		// out.
		entry(relation, "entryentity", "supplyorg", ORG, "priority", 1, "safeinvsupply", false);
		DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "im_balanceinvscheme");
		scheme.set("dimension", dimension);
		scheme.getDynamicObjectCollection("orgentryentity").get(0).set("supplyrelation", save(relation));
		save(scheme);
		long d1 = demand(MAT, "L1", "8", "2026-03-10T00:00");
		long bal = balance(ORG, MAT, "L1", "10");
		BalanceInvContext ctx = context(ids(d1));

		// Only matchDemandAndSupply runs here, on a step built with the context, so the message
		// and the other work of execute() are skipped.
		new BalanceInvWorkBenchMatchStep(ctx).matchDemandAndSupply();

		List<String> expected = new ArrayList<>();
		// Balance 10 less safe quantity 4 leaves 6 for the demand of 8. The missing 2 appear as
		// the unmatched row with advice B.
		expected.add(d1 + "/" + bal + "/6/A/");
		expected.add(d1 + "/0/0//B");
		assertEquals(expected, results(ctx));
	}
}
