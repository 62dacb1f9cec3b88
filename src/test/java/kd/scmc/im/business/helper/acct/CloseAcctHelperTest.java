/*
 * Tests period closing of org-warehouse pairs: distributed locks while closing, reading close
 * records, validating close and unclose dates, and scanning each warehouse's close window for
 * unaudited, unsettled and outsourcing bills. It also covers writing close records and balance end
 * dates, and a one-time upgrade of last close dates. Tests build the close form's rows with
 * rows(...), insert close records with record(...) and pass selected row indexes. Results are
 * keyed by "org,warehouse" strings such as "2,11".
 */
package kd.scmc.im.business.helper.acct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Store;
import kd.scmc.im.business.helper.InvBillStatusHelper;
import kd.scmc.im.business.helper.PeriodCloseTestBase;
import kd.scmc.im.consts.InvBalanceConst;

public class CloseAcctHelperTest extends PeriodCloseTestBase {
	/**
	 * The message key is the entity name, a status text, then '#' and the entity number; the name
	 * part is the fname inserted for im_purinbill.
	 */
	private static final String UNAUDITED = "采购入库单存在暂存和已提交的单据：#im_purinbill";

	/** The close form's rows as the plug-in hands them on: org A, the warehouse (or none), close and last close date. */
	private static DynamicObjectCollection rows(Object... whCloseLast) {
		// Arguments come in triples of warehouse, close date and last close date, and any of them
		// may be null. Dates get midnight appended, and every row is set to org 2.
		DynamicObjectCollection rows = BusinessDataServiceHelper.newDynamicObject("im_closeaccount").getDynamicObjectCollection("entryentity");
		for (int i = 0; i < whCloseLast.length; i += 3) {
			DynamicObject row = rows.addNew();
			row.set("org", BusinessDataServiceHelper.loadSingle(2L, "bos_org"));
			row.set("warehouse", whCloseLast[i] == null ? null : BusinessDataServiceHelper.loadSingle(whCloseLast[i], "bd_warehouse"));
			row.set("closedate", whCloseLast[i + 1] == null ? null : at(whCloseLast[i + 1] + "T00:00:00"));
			row.set("lastclosedate", whCloseLast[i + 2] == null ? null : at(whCloseLast[i + 2] + "T00:00:00"));
		}
		return rows;
	}

	private static long record(long warehouse, long setup, String closeDate, boolean deleted) {
		long id = Store.nextId();
		// Records always belong to org 2, and a deleted record is stored with fisdelete "1".
		sql("insert into T_IM_CLOSEACCTRECORD (fid, forgid, fwarehouseid, fwarehousesetup, fclosedate, fisdelete) values (?,2,?,?,?,?)",
				id, warehouse, setup, at(closeDate + "T00:00:00"), deleted ? "1" : "0");
		return id;
	}

	private static Date day(String date) {
		// Copies the instant into a plain java.util.Date, whatever type at() returns, so equality
		// with the dates read back compares only time.
		return new Date(at(date + "T00:00:00").getTime());
	}

	/**
	 * Save and submit choose which unaudited statuses are scanned, and the settle and outsourcing
	 * switches are on whenever either of them is.
	 */
	private static Map<String, Boolean> checks(boolean save, boolean submit) {
		Map<String, Boolean> checks = new HashMap<>();
		checks.put("checkboxsave", save);
		checks.put("checkboxsubmit", submit);
		checks.put("checksettlestatus", save || submit);
		checks.put("checkomctoap", save || submit);
		return checks;
	}

	@Test
	public void lockedPairsAreReported() {
		List<DLock> other = new ArrayList<>();
		List<DLock> locks = new ArrayList<>();
		try {
			// The first call locks W11's row into other and reports nothing under true. The second
			// call then reports W11 as busy under false and adds exactly one lock.
			assertTrue(CloseAcctHelper.isAllowOp(rows(11L, null, null), new int[] { 0 }, other).get(true).isEmpty());
			Map<Boolean, String> result = CloseAcctHelper.isAllowOp(rows(11L, null, null, 12L, null, null, null, null, null),
					new int[] { 0, 1, 2 }, locks);
			assertEquals("组织“A name”的仓库“W11”正在关账或反关账，请稍后再试。", result.get(false));
			assertEquals(1, locks.size());
		} finally {
			// Locks are released in finally so that a failing assertion does not leave them held.
			other.forEach(DLock::unlock);
			locks.forEach(DLock::unlock);
		}
	}

	@Test
	public void closeDatesAndLimit() {
		// W11 gets three records, the last one deleted, and W12 gets one.
		record(11L, setup11, "2024-01-31", false);
		long feb = record(11L, setup11, "2024-02-29", false);
		record(11L, setup11, "2024-03-31", true);
		record(12L, setup12, "2024-02-15", false);

		Map<String, DynamicObject> latest = CloseAcctHelper.getCloseDateMap(BusinessDataServiceHelper.load("im_warehousesetup",
				"org,warehouse", new QFilter("org", "=", 2L).toArray()));
		// getCloseDateMap skips the deleted record, so W11's latest is the February one, and the
		// loaded warehouse comes with it.
		assertEquals(day("2024-02-29"), latest.get("2,11").getDate("closedate"));
		assertEquals("W11", latest.get("2,11").getDynamicObject("warehouse").getString("name"));
		assertEquals(day("2024-02-15"), latest.get("2,12").getDate("closedate"));
		// With true, row 0's result is the February record object itself.
		assertEquals(feb, CloseAcctHelper.batchGetCloseDateMap(rows(11L, null, null), Arrays.asList(0), true).get("2,11").getPkValue());
		// getAllCloseDateMap includes the deleted record, hence the March date.
		assertEquals(day("2024-03-31"),
				CloseAcctHelper.getAllCloseDateMap(Collections.singletonMap(2L, Collections.singleton(11L))).get("2,11").getDate("closedate"));
		// All of the pair's close dates come back ascending, the deleted one included.
		assertEquals(Arrays.asList(day("2024-01-31"), day("2024-02-29"), day("2024-03-31")),
				CloseAcctHelper.getCloseDateGroups(new QFilter("warehouse", "=", 11L)).get("2,11"));
		assertTrue(CloseAcctHelper.getCloseDateMap((QFilter) null).isEmpty());

		// The default limit is 100000; the unparseable "abc" falls back to it, while "5" is used.
		assertEquals(100_000, CloseAcctHelper.getMaxCheckBillLimit());
		sql("insert into t_im_invdbparam (fid, fkey, fvalue) values (1, 'closeacctmax', 'abc')");
		assertEquals(100_000, CloseAcctHelper.getMaxCheckBillLimit());
		sql("update t_im_invdbparam set fvalue = '5'");
		assertEquals(5, CloseAcctHelper.getMaxCheckBillLimit());
	}

	@Test
	public void closeAndUncloseDatesAreChecked() {
		long feb = record(11L, setup11, "2024-02-29", false);
		record(11L, setup11, "2024-03-31", true);
		record(12L, setup12, "2024-02-15", false);
		sql("insert into t_bd_warehouse (fid, fnumber, fname) values (13, 'W13', 'W13')");
		// Row 0 closes W11 after its live record, row 1 closes W12 before its last close, and row
		// 2 has no close date.
		DynamicObjectCollection rows = rows(11L, "2024-03-31", null, 12L, "2024-01-31", null, 12L, null, null);

		List<Integer> success = new ArrayList<>();
		List<Integer> equal = new ArrayList<>();
		List<Integer> failed = new ArrayList<>();
		// Row indexes land in the caller's lists: 0 goes to both success and equal, while 1 and 2
		// go to failed, with messages keyed by index.
		Map<Integer, String> messages = CloseAcctHelper.checkCloseDate(rows, new int[] { 0, 1, 2 }, success, equal, failed);
		assertEquals(Arrays.asList(0), success);
		assertEquals(Arrays.asList(0), equal);
		assertEquals(Arrays.asList(1, 2), failed);
		assertEquals("关账日期不能早于上次关账日期。", messages.get(1));
		assertEquals("请设置关账日期。", messages.get(2));

		// Today as W12's close date fails the month check, and the returned text names only that
		// pair.
		String month = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertEquals("组织“A name”的仓库“W12”的关账日期需早于本月1日。",
				CloseAcctHelper.checkCloseDateMonth(rows(11L, "2024-03-31", null, 12L, month, null), new int[] { 0, 1 }));

		List<Object> deleteIds = new ArrayList<>();
		success.clear();
		// Row 0 succeeds and queues W11's live February record for deletion, never the deleted
		// one; W13 has no record, so it gets a message.
		messages = CloseAcctHelper.checkLastCloseDate(rows(11L, null, null, 13L, null, null), new int[] { 0, 1 }, success, deleteIds);
		assertEquals(Arrays.asList(0), success);
		assertEquals(Arrays.asList((Object) feb), deleteIds);
		assertEquals("没有可反关账的关账记录。", messages.get(1));
	}

	@Test
	public void initFinishedSetups() {
		// A second, in-init setup of W12 is added; the map is keyed by setup id and holds only the
		// two finished setups.
		long inInit = setup(2L, 12L, "B", "A", "1", null);
		Map<Object, DynamicObject> setups = CloseAcctHelper.getInitWarehouses(new QFilter("org", "=", 2L));
		assertEquals(new java.util.HashSet<>(Arrays.asList(setup11, setup12)), setups.keySet());
		// A null filter still leaves out the in-init setup.
		assertFalse(CloseAcctHelper.getInitWarehouses(null).containsKey(inInit));
	}

	@Test
	public void billsOfEachWarehouseWindow() {
		// The window runs from the last close to the close date. P1 (A) and P2 (B, late on the
		// close day) fall inside it, P3 is before it and P9 is in W12.
		purIn("P1", "A", "2024-03-10T00:00:00", 11L);
		purIn("P2", "B", "2024-03-31T15:00:00", 11L);
		purIn("P3", "A", "2024-02-10T00:00:00", 11L);
		purIn("P9", "A", "2024-03-10T00:00:00", 12L);
		long p4 = purIn("P4", "C", "2024-03-05T00:00:00", 11L);
		long p5 = purIn("P5", "C", "2024-03-06T00:00:00", 11L);
		long p6 = purIn("P6", "C", "2024-03-07T00:00:00", 11L);
		// P4 has no settle record, P5 failed and P6 succeeded.
		settle(p5, false, p6, true);
		omcBills();
		DynamicObjectCollection rows = rows(11L, "2024-03-31", "2024-02-29");
		List<Integer> selected = Arrays.asList(0);

		// Only pair 2,11 appears. P1 and P2 share one comma-joined value, compared as sets.
		Map<String, Map<String, String>> unaudited = CloseAcctHelper.checkUnAuditBill(rows, selected, checks(true, true));
		assertEquals(Collections.singleton("2,11"), unaudited.keySet());
		assertEquals(set("P1,P2"), set(unaudited.get("2,11").get(UNAUDITED)));
		Map<String, String> unsettled = CloseAcctHelper.checkUnSettleBill(rows, selected, checks(true, true)).get("2,11");
		assertEquals("P4", unsettled.get("采购入库单存在未结算的单据：#im_purinbill"));
		assertEquals("P5", unsettled.get("采购入库单存在结算失败的单据：#im_purinbill"));
		assertEquals(Collections.singletonMap("委外完工入库单存在未生成应付的单据：#im_mdc_omcmplinbill", "O1"),
				CloseAcctHelper.checkOmcToAPBill(rows, selected, checks(true, true)).get("2,11"));

		// With save and submit both off, nothing is reported.
		assertTrue(CloseAcctHelper.checkUnAuditBill(rows, selected, checks(false, false)).isEmpty());
		// A limit of 1 is below the two matching bills, so the next call must throw; the
		// AssertionError catches a call that does not.
		sql("insert into t_im_invdbparam (fid, fkey, fvalue) values (1, 'closeacctmax', '1')");
		try {
			CloseAcctHelper.checkUnAuditBill(rows, selected, checks(true, true));
			throw new AssertionError("over the limit");
		} catch (KDBizException e) {
			assertTrue(e.getMessage().startsWith("关账校验单据已经超过最大限制数"));
		}
	}

	/** Outsourcing completion bills: O1 still unverified, O2 verified. */
	private static void omcBills() {
		sql("insert into t_meta_entityobject (fid, fnumber) values (42, 'im_mdc_omcmplinbill')");
		sql("insert into t_bas_billtype (fid, fnumber, fbillformid) values (61, 'OMC', 'im_mdc_omcmplinbill')");
		for (String no : new String[] { "O1", "O2" }) {
			long id = Store.nextId();
			sql("insert into t_im_mdc_omcmplinbill (fid, fbillno, forgid, fbillstatus, fbookdate, fbilltypeid) values (?,?,2,'C',?,61)", id,
					no, at("2024-03-20T00:00:00"));
			// O1 keeps an unverified quantity of 5 and O2 keeps 0, so only O1 is reported.
			sql("insert into t_im_mdc_omcmplinbillentry (fentryid, fid, fseq, fwarehouseid, funverifybaseqty) values (?,?,1,11,?)",
					Store.nextId(), id, "O1".equals(no) ? 5 : 0);
		}
	}

	@Test
	public void billsOfWholeOrgs() {
		purIn("P1", "A", "2024-03-10T00:00:00", 11L);
		purIn("P2", "A", "2024-03-31T18:00:00", 11L);
		long p4 = purIn("P4", "C", "2024-03-05T00:00:00", 11L);
		// Only the config row is written, so P4 counts as unsettled.
		settle();
		omcBills();
		// The window map gives org 2 its last close and close dates, and the results are still
		// keyed per warehouse.
		Map<Long, Date[]> window = Collections.singletonMap(2L, new Date[] { day("2024-02-29"), day("2024-03-31") });
		java.util.Set<Long> orgs = Collections.singleton(2L);

		// Only status A bills exist here, so the key is the saved-only text, not UNAUDITED; P2,
		// late on the close day, still counts.
		assertEquals(set("P1,P2"), set(CloseAcctHelper.checkUnAuditBillByOrg(orgs, window, checks(true, true)).get("2,11")
				.get("采购入库单存在暂存的单据：#im_purinbill")));
		assertEquals(Collections.singletonMap("委外完工入库单存在未生成应付的单据：#im_mdc_omcmplinbill", "O1"),
				CloseAcctHelper.checkOmcToAPBillByOrg(orgs, window, checks(true, true)).get("2,11"));
		assertEquals(Collections.singletonMap("采购入库单存在未结算的单据：#im_purinbill", "P4"),
				CloseAcctHelper.checkUnSettleBillByOrg(orgs, window, checks(true, true)).get("2,11"));
		// With both switches off the settle scan returns nothing, although P4 is unsettled.
		assertTrue(CloseAcctHelper.checkUnSettleBillByOrg(orgs, window, checks(false, false)).isEmpty());
	}

	/** A bill of org 300 in that status booked then, one entry in the warehouse owned by org 300. */
	private static DynamicObject bill(String form, String no, String status, String bookDate, long warehouse) {
		// The bill is not saved here; the caller saves the bills together.
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(form);
		bill.set("billno", no);
		bill.set("org_id", 300L);
		bill.set("billstatus", status);
		bill.set("bookdate", at(bookDate));
		bill.set("biztime", at(bookDate));
		bill.set("invscheme_id", SCHEME);
		DynamicObject entry = bill.getDynamicObjectCollection("billentry").addNew();
		entry.set("warehouse_id", warehouse);
		entry.set("ownertype", "bos_org");
		entry.set("owner_id", 300L);
		return bill;
	}

	/** Org 300 closes W31 and W32 on 07-31 (last close 06-30): saved and submitted bills of four forms, R2 after the close date. */
	@Test
	public void everyBalanceBillIsChecked() {
		org(300L, "C", false);
		warehouse(31L, "W31");
		warehouse(32L, "W32");
		// Drops the purchase-in registration so that only the balance-bill forms seeded below are
		// registered.
		sql("delete from t_meta_entityobject");
		// each form registered, settled between orgs, in the owner's balance and books, with a submitted bill of org 2 in the window
		for (String form : InvBalanceConst.getBalBillList()) {
			// The same id links each form's entity, update rule and dymacc rows to one another.
			long id = Store.nextId();
			sql("insert into t_meta_entityobject (fid, fnumber, fname) values (?,?,?)", id, form, form);
			sql("insert into t_ism_interorgsettlecfg (fid, fbill, fenable) values (?,?,'1')", Store.nextId(), form);
			sql("insert into t_bal_updaterule (fid, fbalanceno, fbalanceenable, fentitynumber, fenable, fupdatetype, fkeycols)"
					+ " values (?, 'im_inv_realbalance', '1', ?, '1', 1, 'owner')", id, form);
			sql("insert into t_bal_updaterule_col (fentryid, fid, fseq, ftarget, fsrc, fsrcfullname) values (?,?,0,'owner','owner','billentry.owner')",
					Store.nextId(), id);
			sql("insert into t_im_dymaccds (fid, fdymacc, fsrcbillid) values (?, 544603717274490880, ?)", id, id);
			sql("insert into t_im_dymaccdsentry (fentryid, fid, fseq, ftargetfield, fsourcefield) values (?,?,1,'owner','billentry.owner')",
					Store.nextId(), id);
			DynamicObject other = BusinessDataServiceHelper.newDynamicObject(form);
			other.set("billno", "X");
			other.set("org_id", 2L);
			other.set("billstatus", "B");
			other.set("bookdate", at("2024-07-10T00:00:00"));
			other.set("biztime", at("2024-07-10T00:00:00"));
			DynamicObject row = other.getDynamicObjectCollection("billentry").addNew();
			// Only forms whose entry has an afterentity collection get a sub-row.
			if (row.getDataEntityType().getProperty("afterentity") != null) {
				row.getDynamicObjectCollection("afterentity").addNew();
			}
			// These bills belong to org 2 and must not show up in org 300's results.
			SaveServiceHelper.save(new DynamicObject[] { other });
		}
		DynamicObject transOut = bill("im_transoutbill", "T1", "B", "2024-07-20T00:00:00", 32L);
		// T1 transfers into org 2's W11 but is reported under its out warehouse W32.
		transOut.set("inorg_id", 2L);
		transOut.getDynamicObjectCollection("billentry").get(0).set("inwarehouse_id", 11L);
		DynamicObject receipt = bill("im_purreceivebill", "R1", "B", "2024-07-15T00:00:00", 32L);
		// R3 is audited inside the window with no settle record, so it is the one unsettled bill.
		DynamicObject audited = bill("im_purreceivebill", "R3", "C", "2024-07-05T00:00:00", 31L);
		// S1 and O1 are saved in W31, O1 late on the close day; R2 is booked after the close date,
		// outside the window.
		SaveServiceHelper.save(new DynamicObject[] { bill("im_saloutbill", "S1", "A", "2024-07-10T00:00:00", 31L), transOut,
				bill("im_otheroutbill", "O1", "A", "2024-07-31T18:00:00", 31L), receipt, audited,
				bill("im_purreceivebill", "R2", "A", "2024-08-05T00:00:00", 31L) });
		DynamicObjectCollection rows = rows(31L, "2024-07-31", "2024-06-30", 32L, "2024-07-31", "2024-06-30");
		// Every row moves from org A to org 300.
		rows.forEach(row -> row.set("org", BusinessDataServiceHelper.loadSingle(300L, "bos_org")));
		Map<Long, Date[]> window = Collections.singletonMap(300L, new Date[] { day("2024-06-30"), day("2024-07-31") });

		Map<String, String> w31 = new HashMap<>();
		w31.put("销售出库单存在暂存的单据：#im_saloutbill", "S1");
		w31.put("其他出库单存在暂存的单据：#im_otheroutbill", "O1");
		Map<String, String> w32 = new HashMap<>();
		w32.put("调拨出库单存在已提交的单据：#im_transoutbill", "T1");
		w32.put("采购收货单存在已提交的单据：#im_purreceivebill", "R1");
		Map<String, Map<String, String>> unaudited = CloseAcctHelper.checkUnAuditBill(rows, Arrays.asList(0, 1), checks(true, true));
		assertEquals(Arrays.asList(w31, w32), Arrays.asList(unaudited.get("300,31"), unaudited.get("300,32")));
		// There are exactly two pairs, so R2 and the org-2 bills are excluded.
		assertEquals(2, unaudited.size());
		// The by-org variant over the same window gives the same result.
		unaudited = CloseAcctHelper.checkUnAuditBillByOrg(Collections.singleton(300L), window, checks(true, true));
		assertEquals(Arrays.asList(w31, w32), Arrays.asList(unaudited.get("300,31"), unaudited.get("300,32")));
		Map<String, String> unsettled = Collections.singletonMap("采购收货单存在未结算的单据：#im_purreceivebill", "R3");
		assertEquals(Collections.singletonMap("300,31", unsettled), CloseAcctHelper.checkUnSettleBill(rows, Arrays.asList(0, 1), checks(true, true)));
		assertEquals(Collections.singletonMap("300,31", unsettled),
				CloseAcctHelper.checkUnSettleBillByOrg(Collections.singleton(300L), window, checks(true, true)));
		// No outsourcing bills exist here.
		assertTrue(CloseAcctHelper.checkOmcToAPBill(rows, Arrays.asList(0, 1), checks(true, true)).isEmpty());

		Map<String, String> names = new HashMap<>();
		names.put("im_saloutbill", "S1");
		names.put("im_otheroutbill", "O1");
		names.put("im_transoutbill", "T1");
		names.put("im_purreceivebill", "R1");
		// The map goes from entity number to bill numbers for org 300's window.
		assertEquals(names, InvBillStatusHelper.getUnAuditBill(300L, day("2024-06-30"), day("2024-07-31")));
		Map<String, Object> query = new HashMap<>();
		query.put("ownerId", 300L);
		query.put("beginDate", day("2024-06-30"));
		query.put("endDate", day("2024-07-31"));
		query.put("settleStatus", "A");
		// Settle status A returns the audited R3's id under its entity.
		assertEquals(Collections.singletonMap("im_purreceivebill", Collections.singleton(audited.getPkValue())),
				InvBillStatusHelper.checkBillSettleStatus(query));
		query.put("billStatus", "B");
		query.put("isUpdate", "1");
		Map<String, Set<Long>> submitted = new HashMap<>();
		submitted.put("im_transoutbill", Collections.singleton((Long) transOut.getPkValue()));
		submitted.put("im_purreceivebill", Collections.singleton((Long) receipt.getPkValue()));
		// Adding billStatus B and isUpdate "1" narrows the result to the submitted T1 and R1.
		assertEquals(submitted, InvBillStatusHelper.checkBizBillStatus(query));
		// By now R1's stored book date is expected to have moved to the first day after the close
		// date; its table is t_im_purrecbill.
		assertEquals(day("2024-08-01"), Store.query("select fbookdate from t_im_purrecbill where fid = ?", receipt.getPkValue()).get(0).get("fbookdate"));
	}

	@Test
	public void closeRecordsAndBalanceEndDates() {
		// A deleted W11 record has row 0's close date, and it is expected to be revived rather
		// than duplicated.
		long revived = record(11L, setup11, "2024-03-31", true);
		// Balance 71 is for W12 and balance 72 for W11.
		sql("insert into t_im_invbalance (fid, forgid, fwarehouseid) values (71, 2, 12), (72, 2, 11)");
		DynamicObjectCollection rows = rows(11L, "2024-03-31", null, 12L, "2024-03-15", null, 12L, "2024-03-20", null);
		// Only row 1 carries its setup object.
		rows.get(1).set("warehousesetup", BusinessDataServiceHelper.loadSingle(setup12, "im_warehousesetup"));
		List<DynamicObject> created = new ArrayList<>();

		// With index 0 in the fourth list and 2 in the fifth, only row 1 creates a record; row 0
		// revives the old one and row 2 adds nothing.
		CloseAcctHelper.updateCloseRecord(rows, new ArrayList<>(Arrays.asList(0, 1, 2)), created, new ArrayList<>(Arrays.asList(0)),
				Arrays.asList(2));
		// New records are saved before updateBalEndate reads them.
		SaveServiceHelper.save(created.toArray(new DynamicObject[0]));
		CloseAcctHelper.updateBalEndate(created);

		assertEquals("0", Store.query("select fisdelete from T_IM_CLOSEACCTRECORD where fid = ?", revived).get(0).get("fisdelete"));
		List<Map<String, Object>> records = Store.query("select fwarehouseid, fwarehousesetup, fclosedate from T_IM_CLOSEACCTRECORD where fid <> ?",
				revived);
		assertEquals(1, records.size());
		assertEquals(Arrays.asList(12L, setup12, day("2024-03-15")), new ArrayList<>(records.get(0).values()));
		// W12's balance gets row 1's close date, and W11's stays null because no new record covers
		// it.
		assertEquals(day("2024-03-15"), Store.query("select fenddate from t_im_invbalance where fid = 71").get(0).get("fenddate"));
		assertNull(Store.query("select fenddate from t_im_invbalance where fid = 72").get(0).get("fenddate"));
	}

	@Test
	public void upgradeRunsOnce() {
		sql("insert into t_im_invdbparam (fid, fkey, fvalue) values (1, 'updclosedate', '0')");
		// Records are inserted with setup id 0, and the upgrade links all three to setup11, the
		// deleted one included.
		record(11L, 0L, "2024-01-31", false);
		record(11L, 0L, "2024-02-29", false);
		record(11L, 0L, "2024-03-31", true);

		CloseAcctHelper.upgradleCloseDate();
		// The latest live record gives the last close date, the later deleted one is ignored, and
		// W12 without records stays null.
		assertEquals(day("2024-02-29"), lastCloseDate(setup11));
		assertNull(lastCloseDate(setup12));
		assertEquals(3, Store.query("select fid from T_IM_CLOSEACCTRECORD where fwarehousesetup = ?", setup11).size());

		record(12L, 0L, "2024-05-31", false);
		// The second run leaves W12 untouched even though it now has a live record.
		CloseAcctHelper.upgradleCloseDate();
		assertNull(lastCloseDate(setup12));
	}

	private static Object lastCloseDate(long setup) {
		return Store.query("select flastclosedate from t_im_warehousesetup where fid = ?", setup).get(0).get("flastclosedate");
	}
}
