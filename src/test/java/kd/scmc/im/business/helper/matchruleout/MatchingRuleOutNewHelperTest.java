/*
 * Covers MatchingRuleOutNewHelper, which splits outbound rows over stock in the order of the
 * matching rule. execMatchingFromView works on the selected rows of a form view, writes the split
 * rows and leaves the remaining balance quantities in the page cache. matchRuleOutForDynamicObj
 * does the same on a bill object without a view. The expected rows imply that stock holds L1 with
 * 5 on balance 902 in warehouse 12, and L2 with 6 (balance 901) and L3 with 10 (balance 903) in
 * warehouse 11. The first argument of stock chooses between matching a shortage outright and
 * asking first, and rows renders each row as quantity/warehouse/lot.
 */
package kd.scmc.im.business.helper.matchruleout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MatchingRuleOutNewHelperTest extends MatchingRuleOutTestBase {

	@Test
	public void formRowsSplitOverStockInRuleOrder() {
		stock("match", false);
		DynamicObject bill = bill("8");
		FormView view = form(bill);
		// Row 0 needs 8: 5 of L1 from warehouse 12, then 3 of L2 from warehouse 11.
		MatchingRuleOutNewHelper.execMatchingFromView(null, FORM, ENTRY, OP, view, Arrays.asList(0));
		assertEquals("5/12/L1 3/11/L2", rows(bill));
		// After the run the view is no longer loading and carries the matchingrule custom
		// parameter, and both touched balances appear in the cache.
		assertFalse(view.loadingUp);
		assertEquals("1", view.getFormShowParameter().getCustomParams().get("matchingrule"));
		String remain = view.getPageCache().get("remainRecordQtyMapJson");
		assertTrue(remain, remain.contains("902") && remain.contains("901"));

		// with warehouse isolation on, only the user's warehouse 11 is taken from
		sql("update t_bas_appparameter set fdata = '{\"fwarehouseisolate\": true}'");
		DynamicObject isolated = bill("8");
		// Isolation skips warehouse 12, so L2 gives 6 and L3 gives the other 2.
		MatchingRuleOutNewHelper.execMatchingFromView(null, FORM, ENTRY, OP, form(isolated), Arrays.asList(0));
		assertEquals("6/11/L2 2/11/L3", rows(isolated));
	}

	@Test
	public void fieldsTheRequireTypeKeepsAreNotWritten() {
		stock("match", false);
		// The query config names the fields that hold the require type and its no-update fields,
		// and type 95 keeps warehouse.
		sql("update t_im_invqueryconf set fentrynoupdatefieldkey = 'noupdatefields', frequiretypekey = 'requiretype' where fid = 91");
		sql("insert into t_bd_requiretype (fid, fnumber, forgid, fmaterialid, fnoupdatefields) values (95,'RT',100,61,'warehouse')");
		DynamicObject bill = bill("8");
		bill.getDynamicObjectCollection(ENTRY).get(0).set("warehouse", 11L);
		MatchingRuleOutNewHelper.execMatchingFromView(null, FORM, ENTRY, OP, form(bill), Arrays.asList(0));
		// Split rows keep the row's warehouse 11 even for L1, which was taken from warehouse 12,
		// and the require type is filled in.
		assertEquals("5/11/L1 3/11/L2", rows(bill));
		assertEquals(95L, bill.getDynamicObjectCollection(ENTRY).get(0).getDynamicObject("requiretype").getPkValue());
	}

	@Test
	public void lotMasterFilesOfTheMatchedLotsAreWritten() {
		stock("match", false);
		sql("insert into t_msbd_lotmainfiletype (fid, fnumber) values (8,'LOT')");
		sql("insert into t_msbd_lotmainfilecfg (fid, fbillform, fentry, flotidfield, fmasterfiletypeid, funqctrl, freturnmapping)"
				+ " values (1,?,?,'billentry.lot',8,3,'{\"number\":\"billentry.lotnumber\"}')", FORM, ENTRY);
		// Lots 702 and 703 share the number L2, but 703 was created by org 999, so only 702
		// matches the bill's org 100.
		sql("insert into t_bd_lot (fid, fnumber, fmaterialid, fcreateorgid, fmasterfiletype) values (701,'L1',61,100,8),(702,'L2',61,100,8),"
				+ "(703,'L2',61,999,8)");
		DynamicObject bill = bill("8");
		MatchingRuleOutNewHelper.execMatchingFromView(null, FORM, ENTRY, OP, form(bill), Arrays.asList(0));
		assertEquals(701L, bill.getDynamicObjectCollection(ENTRY).get(0).getDynamicObject("lot").getPkValue());
		assertEquals(702L, bill.getDynamicObjectCollection(ENTRY).get(1).getDynamicObject("lot").getPkValue());
	}

	@Test
	public void lotTrackingRuleTakesTheEarliestStockedLotFirst() {
		stock("match", false);
		// Lot control on the material and a rule entry reading biztime from im_lotintrack switch
		// the ordering to stocking time.
		sql("update t_bd_materialinvinfo set fenablelot = '1' where fid = 71");
		sql("update t_bd_matchoutruleentry set fsource = 'im_lotintrack', fsrccol = 'biztime' where fentryid = 82");
		sql("insert into t_im_lotintrack (fid, forgid, fmaterialmasterid, flotnumber, fproducedate, fexpirydate, fbiztime) values"
				+ " (1,100,61,'L1','2026-01-01','2027-01-01','2026-01-05'), (2,100,61,'L2','2026-02-01','2027-02-01','2026-01-02'),"
				+ " (3,100,61,'L2','2026-02-01','2027-02-01','2026-01-30'), (4,100,61,'L3','2026-03-01','2027-03-01','2026-01-09')");
		DynamicObject bill = bill("8");
		MatchingRuleOutNewHelper.execMatchingFromView(null, FORM, ENTRY, OP, form(bill), Arrays.asList(0));
		// L2's latest stocking (01-30) comes after L1's and L3's
		assertEquals("5/12/L1 3/11/L3", rows(bill));
	}

	@Test
	public void stockLockedByReservationsIsNotTaken() {
		stock("match", false);
		sql("insert into t_sbs_scmcapplevelparam (fid, fnumber, fenable) values (1,'INV0011','1')");
		// With the reservation parameter on, 3 + 1 reserved on balance 902 leave 1 of L1, so 8 = 1
		// of L1 + 6 of L2 + 1 of L3.
		sql("insert into t_msmod_reserve_bal_sp (fid, finvid, fqty, fbaseqty, fqty2nd) values (1,902,3,3,0),(2,902,1,1,0)");
		DynamicObject bill = bill("8");
		MatchingRuleOutNewHelper.execMatchingFromView(null, FORM, ENTRY, OP, form(bill), Arrays.asList(0));
		assertEquals("1/12/L1 6/11/L2 1/11/L3", rows(bill));
	}

	@Test
	public void stockReservedForTheSourceOrderIsTakenFirst() {
		stock("match", false);
		// Reservation matching is turned on, and 4 of balance 903 are locked by a record for order
		// bill 600, entry 601.
		sql("update t_im_invqueryconf set fismatreserve = '1' where fid = 91");
		sql("update t_im_inv_realbalance set flockqty = 4, flockbaseqty = 4 where fid = 903");
		sql("insert into t_botp_tabledefine (fid, fentitynumber, fentitykey) values (77,'sm_salorder','billentry')");
		sql("insert into t_msmod_reserve_record (fid, fbill_id, fbillentry_id, fbal_obj, fbal_id, fqty, fbase_qty, fqty2nd)"
				+ " values (1,600,601,'im_inv_realbalance',903,4,4,0)");
		DynamicObject bill = bill("8");
		// The link on row 0 points at table 77, bill 600 and entry 601, the same source the
		// reservation record names.
		DynamicObject link = bill.getDynamicObjectCollection(ENTRY).get(0).getDynamicObjectCollection("billentry_lk").addNew();
		link.set("billentry_lk_stableid", 77L);
		link.set("billentry_lk_sbillid", 600L);
		link.set("billentry_lk_sid", 601L);
		MatchingRuleOutNewHelper.execMatchingFromView(null, FORM, ENTRY, OP, form(bill), Arrays.asList(0));
		// the 4 reserved on row 903 for the order line come first; the split row keeps the link to it
		assertEquals("4/11/L3 4/12/L1", rows(bill));
		assertEquals(601L, bill.getDynamicObjectCollection(ENTRY).get(1).getDynamicObjectCollection("billentry_lk").get(0)
				.getLong("billentry_lk_sid"));
	}

	@Test
	public void noSelectedRowShowsNothing() {
		stock("match", false);
		DynamicObject bill = bill("8");
		FormView view = form(bill);
		MatchingRuleOutNewHelper.execMatchingFromView(null, FORM, ENTRY, OP, view, Collections.emptyList());
		// An empty selection starts no loading and leaves the row as it was.
		assertTrue(view.loading.isEmpty());
		assertEquals("8/-/", rows(bill));
	}

	@Test
	public void requiredQuantityOfZeroIsReportedAndNothingMatched() {
		stock("match", false);
		DynamicObject bill = bill("0");
		FormView view = form(bill);
		MatchingRuleOutNewHelper.execMatchingFromView(null, FORM, ENTRY, OP, view, Arrays.asList(0));
		// A zero requirement gives a tip naming the row, here row 1, and no split.
		assertEquals("tip", view.shown.get(0).kind);
		assertTrue(view.shown.get(0).msg, view.shown.get(0).msg.startsWith("第1行"));
		assertEquals("0/-/", rows(bill));
	}

	@Test(expected = KDBizException.class)
	public void operationWithoutConfigIsRefused() {
		stock("match", false);
		// An operation key with no matching config throws.
		MatchingRuleOutNewHelper.execMatchingFromView(null, FORM, ENTRY, "other", form(bill("8")), Arrays.asList(0));
	}

	@Test
	public void shortStockAsksAndYesWritesWhatThereIs() {
		stock("ask", false);
		DynamicObject bill = bill("25");
		FormView view = form(bill);
		MatchingRuleOutNewHelper.execMatchingFromView(null, FORM, ENTRY, OP, view, Arrays.asList(0));
		// In ask mode, 25 exceeds the 21 in stock, so an OK/Cancel box with this callback id names
		// the material and the 4 missing, and nothing is written yet.
		FormView.Shown confirm = view.shown.get(0);
		assertEquals(MessageBoxOptions.OKCancel, confirm.options);
		assertEquals("cb_matchruleout_new", confirm.callBack.getCallBackId());
		assertTrue(confirm.detail, confirm.detail.contains("Bolt") && confirm.detail.contains("4"));
		assertEquals("25/-/", rows(bill));

		// Answering Yes with the stored custom value writes all 21: 5 of L1, 6 of L2 and 10 of L3.
		MatchingRuleOutNewHelper.confirmCallBack(view, new MessageBoxClosedEvent(confirm.callBack.getCallBackId(), confirm.customValue,
				MessageBoxResult.Yes));
		assertEquals("5/12/L1 6/11/L2 10/11/L3", rows(bill));
	}

	@Test
	public void shortStockAnsweredNoRestoresThePageCache() {
		stock("ask", false);
		DynamicObject bill = bill("25");
		FormView view = form(bill);
		MatchingRuleOutNewHelper.execMatchingFromView(null, FORM, ENTRY, OP, view, Arrays.asList(0));
		assertTrue(view.getPageCache().get("remainRecordQtyMapJson") != null);
		// Answering No removes the remaining-quantity cache and leaves the row unchanged.
		MatchingRuleOutNewHelper.confirmCallBack(view, new MessageBoxClosedEvent("cb_matchruleout_new", view.shown.get(0).customValue,
				MessageBoxResult.No));
		assertNull(view.getPageCache().get("remainRecordQtyMapJson"));
		assertEquals("25/-/", rows(bill));
	}

	@Test
	public void closedBoxWithoutResultChangesNothing() {
		stock("ask", false);
		DynamicObject bill = bill("25");
		FormView view = form(bill);
		// An empty custom value carries no pending match, so even Yes writes nothing.
		MatchingRuleOutNewHelper.confirmCallBack(view, new MessageBoxClosedEvent("cb_matchruleout_new", "", MessageBoxResult.Yes));
		assertEquals("25/-/", rows(bill));
	}

	@Test
	public void billObjectRowsSplitWithoutView() {
		stock("match", true);
		// Rows of 8 and 14 share the stock: the first takes 5 of L1 and 3 of L2, and the second
		// takes 3 of L2, 10 of L3 and is 1 short, 14 in all.
		DynamicObject bill = bill("8", "14");
		MatchingRuleOutNewHelper.matchRuleOutForDynamicObj(FORM, ENTRY, OP, bill);
		// the second row gets what the first left of row 901, then row 903; its shortage of 1 stays as a row without warehouse or lot
		assertEquals("5/12/L1 3/11/L2 3/11/L2 10/11/L3 1/-/", rows(bill));
	}

	@Test
	public void subEntryRowsSplitUnderTheirParent() {
		stock("match", false);
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_assembbill");
		bill.set("org", ORG);
		DynamicObject kit = bill.getDynamicObjectCollection(ENTRY).addNew();
		kit.set("qty", new BigDecimal("2"));
		DynamicObject part = kit.getDynamicObjectCollection("afterentity").addNew();
		part.set("material1", 71L);
		part.set("unit1", 1L);
		part.set("qty1", new BigDecimal("8"));
		// The assembly bill's afterentity rows split beneath their kit entry of quantity 2.
		MatchingRuleOutNewHelper.matchRuleOutForDynamicObj("im_assembbill", "afterentity", OP, bill);
		StringBuilder parts = new StringBuilder();
		for (DynamicObject row : kit.getDynamicObjectCollection("afterentity")) {
			parts.append(row.getBigDecimal("qty1").stripTrailingZeros().toPlainString()).append('/').append(row.getString("lotnumber1")).append('/')
					.append(row.getBigDecimal("usagerate").stripTrailingZeros().toPlainString()).append(' ');
		}
		// Usage rate is each part quantity over the kit quantity: 5 / 2 = 2.5 and 3 / 2 = 1.5.
		assertEquals("5/L1/2.5 3/L2/1.5 ", parts.toString());
	}

	@Test
	public void billObjectWithoutRowsIsLeftAlone() {
		stock("match", false);
		int metrics = BizMetricsServiceHelper.records().size();
		// A bill without rows records no business metric.
		MatchingRuleOutNewHelper.matchRuleOutForDynamicObj(FORM, ENTRY, OP, bill());
		assertEquals(metrics, BizMetricsServiceHelper.records().size());
	}
}
