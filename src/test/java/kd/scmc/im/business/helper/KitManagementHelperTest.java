/*
 * Tests KitManagementHelper on sales-out bills whose rows are kit parents, kit children or
 * standard rows. The checks cover locking price fields on kit rows, scaling child quantities from
 * the parent, deleting a parent with its children after a confirmation, tracing upstream delivery
 * notices, and computing a kit's maximum out quantity. The @Before method seeds the kit structure
 * of order 7001. salOut() builds rows tied to that order through the main-bill fields and to the
 * parent through kitpid. The calMaxBaseQty tests take their input from the sales app's
 * expandKitStructure service through expand().
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.BillDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** A sales order 7001 whose kit parent entry P has children C1 (2 per parent) and C2 (3 per parent). */
public class KitManagementHelperTest extends FormTestBase {
	/**
	 * Entry ids on order 7001: the parent P and its children C1 and C2.
	 */
	private static final long P = 1_000_000_000_001L;
	private static final long C1 = 1_000_000_000_002L;
	private static final long C2 = 1_000_000_000_003L;
	/** A kit's pid is its parent's main entry id: the sales app's answer is keyed by both. */
	private static final long PID = P;

	@Before
	public void kit() {
		units();
		// Each child row gives the parent quantity (1) and the child quantity per parent (2 for
		// C1, 3 for C2).
		sql("insert into t_sm_kitstructure (fid, fbillentity, fbillid, fparententryid, fchildentryid, fparentqty, fkitqty, fstorageout) values "
				+ "(1,'sm_salorder',7001,?,?,1,2,'1'),(2,'sm_salorder',7001,?,?,1,3,'1')", P, C1, P, C2);
	}

	/** Sales-out rows: parent P, children C1 and C2, a standard row; all in pcs. */
	private static DynamicObject salOut(String[] types, long[] mainEntries, BigDecimal[] baseQtys) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_saloutbill");
		for (int i = 0; i < types.length; i++) {
			DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
			row.set("kitproducttype", types[i]);
			// Standard rows get an empty transfer model and kitpid 0, which keeps them apart from
			// the kit in every helper call.
			row.set("kittransfermodel", "standard".equals(types[i]) ? "" : "kit");
			row.set("kitpid", "standard".equals(types[i]) ? 0L : PID);
			row.set("mainbillentity", "sm_salorder");
			row.set("mainbillid", 7001L);
			row.set("mainbillentryid", mainEntries[i]);
			row.set("material", 41L);
			row.set("unit", 1L);
			row.set("baseunit", 1L);
			row.set("baseqty", baseQtys[i]);
			row.set("unverifybaseqty", baseQtys[i]);
		}
		return bill;
	}

	private static FormView kitForm() {
		// Row 0 is the parent with base qty 3, rows 1 and 2 are C1 and C2 at 0, and row 3 is a
		// standard row at 1.
		return new FormView(new BillDataModel(salOut(new String[] { "kitparent", "kitchild", "kitchild", "standard" },
				new long[] { P, C1, C2, 0 }, new BigDecimal[] { dec("3"), dec("0"), dec("0"), dec("1") })));
	}

	@SuppressWarnings("unchecked")
	private static Map<Long, Map<String, Object>> expand(BigDecimal parentBaseQty) {
		Map<String, Object> parent = new HashMap<>();
		parent.put("billEntity", "sm_salorder");
		parent.put("billId", 7001L);
		parent.put("billEntryId", P);
		parent.put("baseQty", parentBaseQty);
		String json = (String) DispatchServiceHelper.invokeBizService("scmc", "sm", "SalService", "expandKitStructure",
				new Object[] { Collections.singletonList(parent) });
		return JSON.parseObject(json, Map.class);
	}

	@Test
	public void priceFieldsOfKitRowsAreLocked() {
		FormView view = kitForm();
		// Row 1 is a kit child, so its priceandtax is disabled under the key field#row; row 3 is
		// standard and leaves no entry.
		KitManagementHelper.setPriceAmtEnable(view, 1);
		KitManagementHelper.setPriceAmtEnable(view, 3);
		assertEquals(Boolean.FALSE, view.enabled.get("priceandtax#1"));
		assertNull(view.enabled.get("priceandtax#3"));
	}

	@Test
	public void childQuantitiesFollowTheParent() {
		FormView view = kitForm();
		view.getModel().getEntryRowEntity("billentry", 1).set("unit", 2L);
		// Changing the parent's qty rescales every child: C2 needs 3 × 3 = 9 pcs. A tip message is
		// shown along with the update.
		KitManagementHelper.reCalKitChildQty(view, 0, "qty");
		// C1 needs 6 pcs, in boxes of 12
		assertEquals(0, dec("0.5").compareTo((BigDecimal) view.getModel().getValue("qty", 1)));
		assertEquals(0, dec("9").compareTo((BigDecimal) view.getModel().getValue("qty", 2)));
		assertEquals("tip", view.shown.get(0).kind);
	}

	@Test
	public void otherFieldsDoNotMoveTheChildren() {
		FormView view = kitForm();
		// Only the quantity field moves the children, so a price change leaves C1 at zero and
		// shows nothing.
		KitManagementHelper.reCalKitChildQty(view, 0, "price");
		assertEquals(BigDecimal.ZERO, view.getModel().getValue("qty", 1));
		assertTrue(view.shown.isEmpty());
	}

	@Test
	public void deletingAParentTakesItsChildrenAfterTheConfirm() {
		FormView view = kitForm();
		// Rows 0 and 3 are picked, and row 0 is a kit parent. So the native delete is cancelled, a
		// confirm with callback id deleteKitRow is shown, and all 4 rows stay.
		BeforeDeleteRowEventArgs e = new BeforeDeleteRowEventArgs(new int[] { 0, 3 });
		KitManagementHelper.deleteKitRow(null, view, e);
		assertTrue(e.isCancel());
		FormView.Shown confirm = view.shown.get(0);
		assertEquals("deleteKitRow", confirm.callBack.getCallBackId());
		assertEquals(4, view.getModel().getEntryRowCount("billentry"));

		// A Yes answer deletes the rows carried in the confirm's custom value: the parent, both
		// children and the picked standard row. That leaves none, and the page cache records that
		// the kit deletion is complete.
		KitManagementHelper.confirmCallBack(new MessageBoxClosedEvent("deleteKitRow", confirm.customValue, MessageBoxResult.Yes),
				view.getPageCache(), view);
		assertEquals(0, view.getModel().getEntryRowCount("billentry"));
		assertEquals("true", view.getPageCache().get("completeDeleteKitRows"));
	}

	@Test
	public void standardRowsAreDeletedNatively() {
		FormView view = kitForm();
		// Only a standard row is picked, so nothing is cancelled and no message is shown.
		BeforeDeleteRowEventArgs e = new BeforeDeleteRowEventArgs(new int[] { 3 });
		KitManagementHelper.deleteKitRow(null, view, e);
		assertFalse(e.isCancel());
		assertTrue(view.shown.isEmpty());
	}

	@Test
	public void theLastKitChildAloneMayGoOnlyWhenItsDeliveryNoticeIsInspected() {
		FormView view = kitForm();
		// Child row 1 now comes from delivery notice 8001. Before any notice entry exists,
		// deleting it alone only gives a tip.
		view.getModel().setValue("srcbillentity", "sm_delivernotice", 1);
		view.getModel().setValue("srcbillid", 8001L, 1);
		KitManagementHelper.deleteKitRow(null, view, new BeforeDeleteRowEventArgs(new int[] { 1 }));
		assertEquals("tip", view.shown.get(0).kind);

		sql("insert into t_sm_delivernotice (fid) values (8001)");
		// Once the notice has an inspected entry for C1, the same delete is offered as a confirm.
		sql("insert into t_sm_delivernoticeentry (fentryid, fid, fseq, fmainbillentryid, fisinspect) values (8101,8001,1,?,'1')", C1);
		KitManagementHelper.deleteKitRow(null, view, new BeforeDeleteRowEventArgs(new int[] { 1 }));
		assertEquals("confirm", view.shown.get(1).kind);
	}

	@Test
	public void upstreamDeliveryNoticesAreFoundThroughOtherBills() {
		// Table ids come from the entity metadata so that the link rows match what the helper
		// looks up.
		long outTable = EntityMetadataCache.loadTableDefine("im_saloutbill", "im_saloutbill").getTableId();
		long orderTable = EntityMetadataCache.loadTableDefine("sm_salorder", "sm_salorder").getTableId();
		long noticeTable = EntityMetadataCache.loadTableDefine("sm_delivernotice", "sm_delivernotice").getTableId();
		// Order 7001 links down to out bill 5001, and notice 6001 links down to order 7001.
		// Starting from 5001, the helper walks back through the order to reach notice 6001.
		sql("insert into t_botp_link (fid, fstableid, fsbillid, fttableid, ftbillid) values (1,?,7001,?,5001),(2,?,6001,?,7001)",
				orderTable, outTable, noticeTable, orderTable);
		Map<String, List<Long>> src = new HashMap<>();
		src.put("im_saloutbill", new ArrayList<>(Arrays.asList(5001L)));
		Map<String, List<Long>> found = KitManagementHelper.reCheckInspectBill(src);
		assertEquals(Arrays.asList(6001L), found.get("sm_delivernotice"));
		assertNull(found.get("sm_returnapply"));
	}

	@Test
	public void maxOutQuantityFollowsTheScarcestChild() {
		DynamicObject out = salOut(new String[] { "kitparent", "kitchild", "kitchild" }, new long[] { P, C1, C2 },
				new BigDecimal[] { dec("2"), dec("4"), dec("5") });
		// This saved out bill has parent 2, C1 4 and C2 5. C1's 4 cover 2 kits (4 / 2), but C2's 5
		// cover only 1 (5 / 3 rounded down).
		out.set("billstatus", "C");
		SaveServiceHelper.save(new DynamicObject[] { out });
		Map<Long, Map<String, Object>> max = KitManagementHelper.calMaxBaseQty(expand(dec("3")), Arrays.asList(PID),
				Collections.emptyList());
		// The scarcest child limits the parent to 1, both for the maximum out quantity and for the
		// unverified quantity.
		assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) max.get(PID).get("maxOutBaseQty")));
		assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) max.get(PID).get("maxUnVerifyBaseQty")));
		assertEquals(Boolean.FALSE, max.get(PID).get("hasblueorderfullset"));
	}

	@Test
	public void kitsTheSalesAppCannotExpandGiveNoMaximum() {
		// With no kit structure the service cannot expand P, so calMaxBaseQty returns an empty
		// map.
		sql("delete from t_sm_kitstructure");
		assertTrue(KitManagementHelper.calMaxBaseQty(expand(dec("3")), Arrays.asList(PID), Collections.emptyList()).isEmpty());
	}

	@Test
	public void conversionRoundsAsAsked() {
		DynamicObject material = load("bd_material", 31);
		DynamicObject pcs = load("bd_measureunits", 1);
		DynamicObject box = load("bd_measureunits", 2);
		// 5 pcs into boxes of 12 is 0.4166…; rounding down gives 0.41 and rounding up gives 0.42.
		assertEquals(dec("0.41"), KitManagementHelper.getDesQtyConv(material, pcs, dec("5"), box, BigDecimal.ROUND_DOWN));
		assertEquals(dec("0.42"), KitManagementHelper.getDesQtyConv(material, pcs, dec("5"), box, BigDecimal.ROUND_UP));
	}
}
