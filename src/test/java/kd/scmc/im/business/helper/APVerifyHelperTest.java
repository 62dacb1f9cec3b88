/*
 * Exercises APVerifyHelper's write-back of AP verification and unverification to purchase inbound
 * and receipt entries, and onward to their purchase orders and contracts. The helpers seed bill,
 * order and contract rows straight into tables, with zeros meaning "no link". Each dispose row is
 * built the way the AP app hands it over. Results are read back as space-separated decimals, so
 * each assertion compares several columns in one string.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.standin.Store;
import kd.scmc.im.business.StoreTestBase;

/** The AP app's write-back of verification results to inbound and receipt entries, orders and contracts. */
public class APVerifyHelperTest extends StoreTestBase {
	/**
	 * These are fixed ids. PCS and BOX are units, MAT is the material and MATINV its inventory
	 * info, which entries and orders refer to.
	 */
	private static final long PCS = 1, BOX = 2, MAT = 10, MATINV = 11;

	@Before
	public void units() {
		// Both units get precision 2 and precision account "1".
		sql("insert into t_bd_measureunits (fid, fnumber, fprecision, fprecisionaccount) values (?,'pcs',2,'1'),(?,'box',2,'1')", PCS, BOX);
		sql("insert into t_bd_materialinvinfo (fid, fmasteridid) values (?,?)", MATINV, MAT);
		// 1 box = 12 pcs
		sql("insert into t_bd_multimeasureunit (fid, fmaterialidid, fmeasureunitidid, fdesmuidid, fnumerator, fdenominator) values (3,?,?,?,1,12)", MAT, PCS, BOX);
	}

	/** An inbound (t_im_purinbill) or receipt (t_im_purrecbill) entry with 30 unverified and 30 to join, linked to an order or a contract entry. */
	private static void entry(String table, long id, long entryId, long orderId, long orderEntryId, long conId, long conEntryId) {
		// merge keeps one header when two entries are added to the same bill. Status C is the
		// saved state the entries start from.
		sql("merge into " + table + " (fid, fbillstatus) key (fid) values (?,'C')", id);
		// A link id of 0 means the entry has no order or no contract. The contract is then reached
		// only through the order entry's own link.
		sql("insert into " + table + "entry (fid, fentryid, fmaterialid, funitid, fmainbillentity, fmainbillid, fmainbillentryid, fconbillentity, fconbillid, fconbillentryid)"
				+ " values (?,?,?,?,'pm_purorderbill',?,?,'conm_purcontract',?,?)", id, entryId, MATINV, PCS, orderId, orderEntryId, conId, conEntryId);
		// Every entry starts with 30 unverified and 30 remaining to join price, in both unit and
		// base unit.
		sql("insert into " + table + "entry_r (fid, fentryid, funverifyqty, funverifybaseqty, fremainjoinpriceqty, fremainjoinpricebaseqty) values (?,?,30,30,30,30)", id, entryId);
	}

	private static void orderEntry(long id, long entryId, long settleOrg, long unit, long conEntryId) {
		sql("merge into t_pm_purorderbill (fid) key (fid) values (?)", id);
		// The base unit is always PCS. The order unit and the settle org vary per test and decide
		// how much of a write-back the order keeps.
		sql("insert into t_pm_purorderbillentry (fid, fentryid, fmaterialid, funitid, fbaseunitid, fentrysettleorgid, fconbillentity, fconbillentryid)"
				+ " values (?,?,?,?,?,?,'conm_purcontract',?)", id, entryId, MATINV, unit, PCS, settleOrg, conEntryId);
		// The empty _r row gives the write-back a row to update. Its payable columns read 0 until
		// something is written.
		sql("insert into t_pm_purorderbillentry_r (fid, fentryid) values (?,?)", id, entryId);
	}

	private static void contractEntry(long id, long entryId) {
		sql("merge into t_conm_purcontract (fid) key (fid) values (?)", id);
		sql("insert into t_conm_purcontractentry (fid, fentryid) values (?,?)", id, entryId);
		sql("insert into t_conm_purcontractentry_r (fid, fentryid) values (?,?)", id, entryId);
	}

	/** A dispose row as the AP app hands it: one AP detail entry of qty (in pcs) and amount against a business entry. */
	private static Map<String, Object> dispose(String entity, long id, long entryId, String qty, String amt, long apEntryId) {
		// qty and base qty are equal because both sides use PCS. asstdata holds the AP detail
		// entry that the verification came from.
		Map<String, Object> row = new HashMap<>();
		row.put("entity", entity);
		row.put("pk", id);
		row.put("entrypk", entryId);
		row.put("orgid", ORG);
		row.put("verifyrelation", "purinap");
		row.put("verifyqty", new BigDecimal(qty));
		row.put("verifybaseqty", new BigDecimal(qty));
		row.put("verifyamt", new BigDecimal(amt));
		row.put("measureunit", PCS);
		Map<String, Object> asst = new HashMap<>();
		asst.put("asstentity", "ap_finapbill");
		asst.put("asstentrypk", apEntryId);
		asst.put("asstmeasureunit", PCS);
		asst.put("asstverifyqty", new BigDecimal(qty));
		asst.put("asstverifybaseqty", new BigDecimal(qty));
		// The list is a mutable ArrayList rather than the immutable singleton list, in case the
		// helper changes the list it is given.
		row.put("asstdata", new ArrayList<>(Collections.singletonList(asst)));
		return row;
	}

	private static String row(String sql, Object... params) {
		StringBuilder out = new StringBuilder();
		// Only the first row is read. Every selected column must be a decimal, since each value is
		// cast to BigDecimal and joined in the order the query returns the columns.
		for (Object v : Store.query(sql, params).get(0).values()) {
			out.append(out.length() == 0 ? "" : " ").append(((BigDecimal) v).stripTrailingZeros().toPlainString());
		}
		return out.toString();
	}

	private static String inbound(long entryId) {
		// The columns are verified qty, unverified base qty, join-price qty and remaining
		// join-price base qty.
		return row("select fverifyqty, funverifybaseqty, fjoinpriceqty, fremainjoinpricebaseqty from t_im_purinbillentry_r where fentryid = ?", entryId);
	}

	@Test
	public void verifyWritesInboundOrderOfSameSettleOrgAndTrackedContract() {
		// Two entries of inbound bill 1 point at two entries of order 50.
		entry("t_im_purinbill", 1, 101, 50, 501, 0, 0);
		entry("t_im_purinbill", 1, 102, 50, 502, 0, 0);
		// Entry 501 is in ORG and priced in boxes, and links to contract entry 701.
		orderEntry(50, 501, ORG, BOX, 701);
		// Entry 502 belongs to settle org 200, not ORG.
		orderEntry(50, 502, 200, PCS, 0);
		contractEntry(70, 701);
		List<Map<String, Object>> rows = new ArrayList<>();
		rows.add(dispose("im_purinbill", 1, 101, "24", "240", 9001));
		rows.add(dispose("im_purinbill", 1, 102, "3", "30", 9002));
		APVerifyHelper.processAPVerifyResult(rows);

		// Verifying 24 of 30 leaves 6 unverified. The join-price columns move by the same 24 and
		// 6.
		assertEquals("24 6 24 6", inbound(101));
		assertEquals("3 27 3 27", inbound(102));
		// 24 pcs are 2 boxes in the order's unit; the order entry of another settle org keeps nothing
		assertEquals("2 24 240", row("select fpayablepriceqty, fpayablebaseqty, fpayableamount from t_pm_purorderbillentry_r where fentryid = 501"));
		assertEquals("0 0 0", row("select fpayablepriceqty, fpayablebaseqty, fpayableamount from t_pm_purorderbillentry_r where fentryid = 502"));
		// Entry 101 carries no contract link, so the contract is written through order entry 501's
		// link. It is written in base quantity: 24, 24, 240.
		assertEquals("24 24 240", row("select fpayablepriceqty, fpayablebaseqty, fpayableamount from t_conm_purcontractentry_r where fentryid = 701"));
	}

	@Test
	public void overWriteBackIsRefusedAndNothingStays() {
		entry("t_im_purinbill", 1, 101, 50, 501, 0, 0);
		orderEntry(50, 501, ORG, PCS, 0);
		try {
			// Verifying 31 against an entry with only 30 unverified must be refused.
			APVerifyHelper.processAPVerifyResult(Collections.singletonList(dispose("im_purinbill", 1, 101, "31", "310", 9001)));
			fail();
		} catch (KDBizException e) {
			assertEquals("反写超额，不允许执行。", e.getMessage());
		}
		// After the refusal the entry still reads its seeded 0/30/0/30, and the order stays at
		// zero. Nothing from the refused write-back remains.
		assertEquals("0 30 0 30", inbound(101));
		assertEquals("0 0 0", row("select fpayablepriceqty, fpayablebaseqty, fpayableamount from t_pm_purorderbillentry_r where fentryid = 501"));
	}

	@Test
	public void undoTakesBackReceiptAndContractButNotAnApEntryPushedFromTheReceipt() {
		// Receipt entry 201 has no order, only contract entry 701.
		entry("t_im_purrecbill", 2, 201, 0, 0, 70, 701);
		contractEntry(70, 701);
		// This puts the receipt in the state after 5 pcs were verified: 5 verified and 25
		// unverified, with join price the same.
		sql("update t_im_purrecbillentry_r set fverifyqty = 5, fverifybaseqty = 5, funverifyqty = 25, funverifybaseqty = 25, fjoinpriceqty = 5, fjoinpricebaseqty = 5, fremainjoinpriceqty = 25, fremainjoinpricebaseqty = 25");
		sql("update t_conm_purcontractentry_r set fpayablepriceqty = 5, fpayablebaseqty = 5, fpayableamount = 50");
		// Undoing the 5 takes both the receipt and the contract back to their unverified figures.
		APVerifyHelper.processAPUnVerifyResult(Collections.singletonList(dispose("im_purreceivebill", 2, 201, "5", "50", 9001)));
		assertEquals("0 30 0 30", row("select fverifyqty, funverifybaseqty, fjoinpriceqty, fremainjoinpricebaseqty from t_im_purrecbillentry_r"));
		assertEquals("0 0 0", row("select fpayablepriceqty, fpayablebaseqty, fpayableamount from t_conm_purcontractentry_r"));

		// the AP entry was pushed from the receipt: its join-price quantities are not the verification's to undo
		sql("insert into t_ap_finapbill (fid) values (90)");
		// AP entry 9001 now names receipt 2, entry 201, as its source.
		sql("insert into t_ap_finapbillentry (fid, fentryid, fsrcbillentity, fsrcbillid, fsrcentryid) values (90, 9001, 'im_purreceivebill', 2, 201)");
		sql("update t_im_purrecbillentry_r set fverifyqty = 5, fverifybaseqty = 5, funverifyqty = 25, funverifybaseqty = 25, fjoinpriceqty = 5, fjoinpricebaseqty = 5, fremainjoinpriceqty = 25, fremainjoinpricebaseqty = 25");
		APVerifyHelper.processAPUnVerifyResult(Collections.singletonList(dispose("im_purreceivebill", 2, 201, "5", "50", 9001)));
		// The verified figures return to 0 and 30 as before, but join price keeps 5 and 25, unlike
		// the first undo.
		assertEquals("0 30 5 25", row("select fverifyqty, funverifybaseqty, fjoinpriceqty, fremainjoinpricebaseqty from t_im_purrecbillentry_r"));
	}
}
