/*
 * Checks BalanceSupplyBillGetter building supply data for one requisition. The first case saves
 * balances for ORG, for another org and for another material, a purchase order, and a reserve of 3
 * on ORG's balance. It then expects only ORG's balance of material 501 and the order under the
 * org$material$ key, the balance also under the key that adds lot L1, and the balance's quantity
 * to be net of the reserve. The second case sets the supply limit to 1 and expects two balance
 * rows to be refused.
 */
package kd.scmc.im.business.balanceinv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BalanceSupplyBillGetterTest extends BalanceInvTestBase {

	@Test
	public void supplyRowsGroupedByMatchKeyAndQuantitiesNetOfReserves() {
		// another org's strategy row naming one warehouse leaves this org's any-warehouse row whole
		sql("insert into t_bd_warehouse (fid, fnumber) values (602,'W602')");
		DynamicObject strategy = BusinessDataServiceHelper.loadSingle(strategyId, "msbd_invstrategy");
		// A second strategy row for org 999 that names warehouse 602, at priority 2.
		entry(strategy, "entryentity", "stockorg", 999L, "warehouse", 602L, "priority", 2);
		save(strategy);
		long demand = demand(MAT, "L1", "5", "2026-03-10T00:00");
		long own = balance(ORG, MAT, "L1", "10");
		// This balance belongs to org 999, not ORG, and is expected to stay out of the result.
		balance(999L, MAT, "L1", "10");
		// No demand asks for material 502, so this balance is expected to stay out as well.
		balance(ORG, 502L, "L1", "10");
		long po = order(MAT, "L2", "6", "2026-03-12T00:00");
		save(obj("msmod_reserve_record", "bal_entryid", own, "qty", new BigDecimal("3"), "base_qty", new BigDecimal("3"),
				"qty2nd", BigDecimal.ZERO, "ispredict", true));
		BalanceInvContext ctx = context(ids(demand));

		// Two rows are counted: ORG's own balance and the order.
		assertEquals(2, new BalanceSupplyBillGetter(ctx).buildGroupedSupplyBillData(null));

		Map<String, List<DynamicObject>> byMaterial = ctx.getSupplyBillGroupedMap();
		assertEquals(1, byMaterial.size());
		// Within the group, the balance comes before the order.
		List<DynamicObject> rows = byMaterial.get(ORG + "$" + MAT + "$");
		assertEquals(own, rows.get(0).getLong("entryentity.billentryid"));
		assertEquals(po, rows.get(1).getLong("entryentity.billentryid"));
		// The null-grouped map's key adds the lot, L1, after org and material.
		assertEquals(own, ctx.getSupplyNullGroupedMap().get(ORG + "$" + MAT + "$L1$").get(0).getLong("entryentity.billentryid"));
		// The balance's 10 less the reserve of 3 leaves 7.
		assertEquals(0, new BigDecimal("7").compareTo(ctx.getEntryId2SupplyQtyMap().get(own).getBaseQty()));
		// The order has no reserve, so it keeps its full 6.
		assertEquals(0, new BigDecimal("6").compareTo(ctx.getEntryId2SupplyQtyMap().get(po).getBaseQty()));
	}

	@Test
	public void moreSupplyEntriesThanTheLimitAreRefused() {
		sql("insert into t_im_invdbparam (fid, fkey, fvalue) values (1, 'balanceinv_supplysize', '1')");
		long demand = demand(MAT, "L1", "5", "2026-03-10T00:00");
		balance(ORG, MAT, "L1", "10");
		balance(ORG, MAT, "L2", "10");
		BalanceInvContext ctx = context(ids(demand));
		try {
			// Reading the quantity map runs the size check: two balance rows are more than the
			// limit of 1.
			ctx.getEntryId2SupplyQtyMap();
			fail();
		} catch (KDBizException e) {
			assertEquals("超出平衡利库供需匹配时最大的供应数据量1，请调整供应数据量大小。", e.getMessage());
		}
	}
}
