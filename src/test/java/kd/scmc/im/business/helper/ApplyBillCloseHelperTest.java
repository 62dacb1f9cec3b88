/*
 * Checks how closing and unclosing a transfer application changes the upstream sales order's
 * transferred-application quantities. Close takes each open row's remaining quantity off its order
 * entry. Unclose is refused when giving it back would pass the delivery upper limit. Entry ids are
 * also looked up by row status for transfer applications and material requisitions.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.StoreTestBase;

/** The close and unclose operations of transfer applications, on their upstream sales orders. */
public class ApplyBillCloseHelperTest extends StoreTestBase {

	@Before
	public void bills() {
		sql("insert into t_im_transapply (fid, fbillstatus) values (1,'C')");
		// Row 11 is open with 30 remaining against order entry 501. Row 12 has status D with 10
		// against 502. Row 13 is open but its source is another transfer application.
		sql("insert into t_im_transapplyentry (fid, fentryid, fseq, frowbillstatus, fsrcbillentity, fsrcbillid, fsrcbillentryid, fremaintransoutbaseqty) values"
				+ " (1,11,1,'A','sm_salorder',50,501,30), (1,12,2,'D','sm_salorder',50,502,10), (1,13,3,'A','im_transapply',60,601,5)");
		sql("insert into t_sm_salorder (fid, fbillno) values (50,'SO-50')");
		// Entry 501 has 80 applied, qty 10 against base qty 20, and a delivery upper limit of 100.
		// Entry 502 has 40 applied against a limit of 45.
		sql("insert into t_sm_salorderentry (fid, fentryid, fseq, ftransapplybaseqty, fqty, fbaseqty, fdeliverbaseqtyup) values"
				+ " (50,501,1,80,10,20,100), (50,502,2,40,5,5,45)");
	}

	private static DynamicObject[] applications() {
		return new DynamicObject[] {BusinessDataServiceHelper.loadSingle(1L, "im_transapply")};
	}

	private static String qty(DynamicObject order, int row, String field) {
		return order.getDynamicObjectCollection("billentry").get(row).getBigDecimal(field).stripTrailingZeros().toPlainString();
	}

	@Test
	public void closeTakesTheOpenRowsRemainderOffTheSalesOrder() {
		// Only one order comes back, since row 13's source is not a sales order.
		DynamicObject[] orders = ApplyBillCloseHelper.rebuildSaleOrders(applications(), false);
		assertEquals(1, orders.length);
		// Closing takes row 11's remaining 30 off 80, giving 50.
		assertEquals("50", qty(orders[0], 0, "transapplybaseqty"));
		// The unit quantity follows from the entry's qty-to-base ratio of 10 to 20: 50 × 10 / 20 =
		// 25.
		assertEquals("25", qty(orders[0], 0, "transapplyqty"));
		// Row 12 has status D, so entry 502 keeps its 40.
		assertEquals("40", qty(orders[0], 1, "transapplybaseqty"));
	}

	@Test
	public void uncloseBeyondTheDeliveryLimitIsRefused() {
		try {
			// Each order entry is seeded close to its limit, 80 + 30 against 100 and 40 + 10
			// against 45, so putting a remainder back goes over.
			ApplyBillCloseHelper.rebuildSaleOrders(applications(), true);
			fail();
		} catch (KDBizException e) {
			assertEquals("上游销售订单的已调拨申请数量大于发货上限数量，不能反关闭。", e.getMessage());
		}
	}

	@Test
	public void entryIdsByRowStatus() {
		// The TreeSet fixes the order. Rows 11 and 13 both have status A, whatever their source.
		assertEquals("[11, 13]", new java.util.TreeSet<>(ApplyBillCloseHelper.getTansApplyEntryIds(Collections.singleton(1L), "A")).toString());
		sql("insert into t_im_materialreqbill (fid) values (7)");
		sql("insert into t_im_materialreqbillentry (fid, fentryid, frowstatus) values (7,71,'B'), (7,72,'A')");
		assertEquals("[71]", ApplyBillCloseHelper.getMaterialReqBillEntryIds(Collections.singleton(7L), "B").toString());
	}
}
