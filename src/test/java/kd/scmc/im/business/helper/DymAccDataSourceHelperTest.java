/*
 * Checks that DymAccDataSourceHelper turns balance update rules into a list of
 * DymAccDSMappingBill. Each bill carries its source form, ADD or SUB update type, field mapping
 * and optional filter. The helper also fills the per-thread balance update keys. Rules are seeded
 * through rule() and then changed with SQL to add a filter or disable them. A second test shows
 * that, with true passed, having no enabled rule raises KDBizException.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.scmc.im.business.balance.BalanceTestBase;

public class DymAccDataSourceHelperTest extends BalanceTestBase {

	@Test
	public void billsFromEnabledRulesWithMappingFilterAndKeys() throws Exception {
		// The key list includes lotnum and nokey; the mapping strings are read as target, source
		// and bill field, so material maps to billentry.material.
		long purIn = rule("im_inv_realbalance", "im_purinbill", 1, "org,material,lotnum,nokey", "", "org org org",
				"material material billentry.material", "qty qty billentry.qty");
		// This filter on billstatus equal to C is what the first bill's qFilter is expected to
		// carry.
		sql("update t_bal_updaterule set ffilterfield = 'billstatus', ffiltercp = '=', ffiltervalue = 'C' where fid = ?", purIn);
		rule("im_inv_realbalance", "im_saloutbill", -1, "org", "", "qty qty billentry.qty");
		// This rule stays enabled, yet the expected result holds only the purchase-in and
		// sales-out bills.
		rule("im_inv_realbalance", "im_initbill", 1, "org", "", "qty qty billentry.qty");
		long off = rule("im_inv_realbalance", "im_otheroutbill", -1, "org", "", "qty qty billentry.qty");
		// A disabled rule is left out of the result.
		sql("update t_bal_updaterule set fenable = '0' where fid = ?", off);

		// a fresh thread, as the update keys are kept per thread
		FutureTask<Object[]> call = new FutureTask<>(() -> new Object[] {DymAccDataSourceHelper.getUpdateBillFromDymAccDS(false),
				DymAccDataSourceHelper.getBalanceUpdateKeys().get()});
		new Thread(call).start();
		Object[] result = call.get();
		@SuppressWarnings("unchecked")
		List<DymAccDSMappingBill> bills = (List<DymAccDSMappingBill>) result[0];

		// Direction 1 gives ADD and -1 gives SUB.
		assertEquals(2, bills.size());
		assertEquals("im_purinbill", bills.get(0).getSrcbill());
		assertEquals("ADD", bills.get(0).getUpdateType());
		assertEquals("billentry.material", bills.get(0).getMapping().get("material"));
		assertEquals("billstatus", bills.get(0).getqFilter().getProperty());
		assertEquals("im_saloutbill", bills.get(1).getSrcbill());
		assertEquals("SUB", bills.get(1).getUpdateType());
		assertNull(bills.get(1).getqFilter());
		// The keys come from the purchase-in rule: lotnum is expected as lotnumber and nokey is
		// gone.
		assertArrayEquals(new String[] {"org", "material", "lotnumber"}, (String[]) result[1]);
	}

	@Test(expected = KDBizException.class)
	public void noEnabledRuleIsRefused() {
		long off = rule("im_inv_realbalance", "im_purinbill", 1, "org", "", "qty qty billentry.qty");
		sql("update t_bal_updaterule set fenable = '0' where fid = ?", off);
		// The only rule is disabled, so this call with true throws.
		DymAccDataSourceHelper.getUpdateBillFromDymAccDS(true);
	}
}
