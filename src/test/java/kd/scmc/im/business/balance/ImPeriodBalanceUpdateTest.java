/*
 * Checks ImPeriodBalanceUpdate on the period balance, keyed by org, material and owner. With the
 * supplier master-id parameter on and the customer one off, a supplier owner is posted under its
 * master id 500, while a customer owner keeps its own id 601. With INV0010 on, a rule of update
 * type -1 that would drive qty_bal below zero is refused with a message naming that column.
 */
package kd.scmc.im.business.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.scmc.im.business.balance.masterid.UpdateInvByMasterIdHandler;

public class ImPeriodBalanceUpdateTest extends BalanceTestBase {

	private static void periodRule(int updateType, String target) {
		rule("im_inv_periodbalance", "im_otherinbill", updateType, "org,material,owner", ImPeriodBalanceUpdate.class.getName(),
				"org org org", "material material billentry.material", "ownertype ownertype billentry.ownertype",
				"owner owner billentry.owner", target + " qty billentry.qty");
	}

	@Test
	public void supplierOwnerBecomesItsMasterId() {
		periodRule(1, "qty_in");
		param(UpdateInvByMasterIdHandler.SUPPLIER_PARAM_PK, "supplier", true);
		param(UpdateInvByMasterIdHandler.CUSTOMER_PARAM_PK, "customer", false);
		sql("insert into t_bd_supplier (fid, fnumber, fmasterid) values (501, 'S1', 500)");
		sql("insert into t_bd_customer (fid, fnumber, fmasterid) values (601, 'C1', 600)");
		// Both entries are material 1 but have different owners, so they land in two separate
		// rows.
		long bill = bill(new Object[] {1L, 5, 5, " ", "bd_supplier", 501L}, new Object[] {1L, 2, 2, " ", "bd_customer", 601L});

		update("im_inv_periodbalance", bill);

		// The key holds 500, the supplier's master id, not the 501 on the bill.
		Map<String, Object> supplier = balance("t_im_inv_periodbalance", ORG + "|1|500|");
		assertEquals(500L, ((Number) supplier.get("fownerid")).longValue());
		assertEquals(5, qty(supplier.get("fqty_in")));
		assertEquals(2, qty(balance("t_im_inv_periodbalance", ORG + "|1|601|").get("fqty_in")));
	}

	@Test
	public void negativeStockIsRefusedWhenInv0010IsOn() {
		periodRule(-1, "qty_bal");
		param(1L, "INV0010", true);
		try {
			// The balance is empty, so taking 5 away would leave qty_bal at -5.
			update("im_inv_periodbalance", bill(new Object[] {1L, 5, 5, " ", "bos_org", ORG}));
			throw new AssertionError("not refused");
		} catch (KDBizException e) {
			assertTrue(e.getMessage().contains("qty_bal"));
		}
	}
}
