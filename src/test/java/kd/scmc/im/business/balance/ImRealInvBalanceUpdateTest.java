/*
 * Checks ImRealInvBalanceUpdate on the real-time balance, keyed by org, warehouse, material and
 * keeper. One case combines the customer master-id parameter, a no-update column and reserve
 * checking: keeper 601 is posted as 600, qty stays 0, and one reserve check row is written. The
 * other cases expect refusal for a material that a warehouse count scheme covers and for frozen
 * stock on an update-type -1 rule. refused checks that each refusal leaves the table empty.
 */
package kd.scmc.im.business.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.standin.Store;
import kd.scmc.im.business.balance.masterid.UpdateInvByMasterIdHandler;

public class ImRealInvBalanceUpdateTest extends BalanceTestBase {

	private static void realRule(int updateType) {
		rule("im_inv_realbalance", "im_otherinbill", updateType, "org,warehouse,material,keeper", ImRealInvBalanceUpdate.class.getName(),
				"org org org", "warehouse warehouse billentry.warehouse", "material material billentry.material",
				"keepertype keepertype billentry.keepertype", "keeper keeper billentry.keeper", "qty qty billentry.qty",
				"baseqty baseqty billentry.baseqty", "@noupdateinvfields billentry.noupdateinvfields");
	}

	@Test
	public void customerKeeperByMasterIdNoUpdateColumnThenReserveCheck() {
		realRule(1);
		param(UpdateInvByMasterIdHandler.CUSTOMER_PARAM_PK, "customer", true);
		sql("insert into t_bd_customer (fid, fnumber, fmasterid) values (601, 'C1', 600)");
		// The entry names qty as not updated. Because bill copies the owner into the keeper,
		// customer 601 is also the keeper.
		long bill = bill(new Object[] {1L, 5, 10, "qty", "bd_customer", 601L});

		update("im_inv_realbalance", bill);

		// The key order is org|warehouse|material|keeper|, and the keeper is the master id 600.
		Map<String, Object> row = balance("t_im_inv_realbalance", ORG + "|" + WAREHOUSE + "|1|600|");
		assertEquals(0, qty(row.get("fqty")));
		assertEquals(10, qty(row.get("fbaseqty")));
		assertEquals(1, Store.query("select * from t_msmod_reserve_invcheck where fbalanceno = 'im_inv_realbalance'").size());
	}

	@Test
	public void countedMaterialOfTheWarehouseIsRefused() {
		realRule(1);
		sql("insert into t_im_invcountscheme (fid, fbillno, fbillstatus, forgid) values (7, 'CS-1', 'C', 1)");
		sql("insert into t_im_invcountscheme_org (fpkid, fid, fbasedataid) values (71, 7, ?)", ORG);
		sql("insert into t_im_invcountscheme_wh (fpkid, fid, fbasedataid) values (72, 7, ?)", WAREHOUSE);
		// The scheme covers org ORG, warehouse WAREHOUSE and material 72 only.
		sql("insert into t_im_invcountscheme_mat (fpkid, fid, fbasedataid) values (73, 7, 72)");
		refused(bill(new Object[] {72L, 5, 5, " ", " ", 0L}));
		// material 71 is not counted by the scheme
		update("im_inv_realbalance", bill(new Object[] {71L, 5, 5, " ", " ", 0L}));
		// The keeper part of the key is 0 because the entry's owner id was 0.
		assertEquals(5, qty(balance("t_im_inv_realbalance", ORG + "|" + WAREHOUSE + "|71|0|").get("fbaseqty")));
	}

	@Test
	public void frozenStockIsNotIssued() {
		realRule(-1);
		// A freeze log with fisunfreeze '0' for material 1 in the bill's warehouse.
		sql("insert into t_im_freezelog (fid, forgid, fwarehouseid, fmaterialid, fisunfreeze) values (9, ?, ?, 1, '0')", ORG, WAREHOUSE);
		refused(bill(new Object[] {1L, 5, 5, " ", " ", 0L}));
	}

	private static void refused(long bill) {
		try {
			update("im_inv_realbalance", bill);
			// This line is reached only if update returns without a business exception.
			throw new AssertionError("not refused");
		} catch (KDBizException e) {
			assertTrue(Store.query("select * from t_im_inv_realbalance").isEmpty());
		}
	}
}
