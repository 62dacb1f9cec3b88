/*
 * Checks InvBillStatusHelper's period-close checks for owner 2 over purchase-in and outsourcing
 * purchase-in bills. The checks cover unaudited bills, bills still saved with the option to move
 * them past the period, unsettled bills and unverified outsourcing receipts. Bills come from purIn
 * and settle of the base class, and the owner is mapped through a balance update rule or a
 * dynamic-account source inserted here.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.standin.Store;

public class InvBillStatusHelperTest extends PeriodCloseTestBase {

	/** A balance update rule of purchase-in bills that maps the owner, as the rule form writes it. */
	private static void ownerRule() {
		sql("insert into t_bal_updaterule (fid, fbalanceno, fbalanceenable, fentitynumber, fenable, fupdatetype, fkeycols)"
				+ " values (81, 'im_inv_realbalance', '1', 'im_purinbill', '1', 1, 'owner')");
		sql("insert into t_bal_updaterule_col (fentryid, fid, fseq, ftarget, fsrc, fsrcfullname) values (82, 81, 0, 'owner', 'owner',"
				+ " 'billentry.owner')");
	}

	/**
	 * Builds the map the status checks take: owner 2, the window 29 Feb to 31 Mar 2024, and one
	 * extra criterion.
	 */
	private static Map<String, Object> query(String key, String value) {
		Map<String, Object> query = new HashMap<>();
		query.put("ownerId", 2L);
		query.put("beginDate", day("2024-02-29"));
		query.put("endDate", day("2024-03-31"));
		query.put(key, value);
		return query;
	}

	/**
	 * Turns a day into a plain java.util.Date at midnight.
	 */
	private static Date day(String date) {
		return new Date(at(date + "T00:00:00").getTime());
	}

	@Test
	public void unauditedBillNumbersOfOwner() {
		// This test maps the owner through a dynamic-account source row from billentry.owner
		// rather than through the balance update rule.
		sql("insert into t_im_dymaccds (fid, fdymacc, fsrcbillid) values (91, 544603717274490880, 41)");
		sql("insert into t_im_dymaccdsentry (fentryid, fid, fseq, ftargetfield, fsourcefield) values (92, 91, 1, 'owner', 'billentry.owner')");
		// P1 is saved within the window, P2 is audited and P3 falls on 5 Apr, outside the window,
		// so only P1 is reported, keyed by the bill type's display name.
		purIn("P1", "A", "2024-03-10T00:00:00", 11L);
		purIn("P2", "C", "2024-03-10T00:00:00", 11L);
		purIn("P3", "B", "2024-04-05T00:00:00", 11L);

		assertEquals(Collections.singletonMap("采购入库单", "P1"), InvBillStatusHelper.getUnAuditBill(2L, day("2024-02-29"), day("2024-03-31")));
	}

	@Test
	public void savedBillsGetTheCloseDate() {
		ownerRule();
		sql("insert into t_sbs_scmcapplevelparam (fid, fnumber, fenable) values (93, 'INV0004', '1')");
		long p1 = purIn("P1", "A", "2024-03-10T00:00:00", 11L);
		long p2 = purIn("P2", "A", "2024-03-10T00:00:00", 11L);
		// Scheme 32 has fisforwardamount 0 and is given to P2 only.
		sql("insert into t_im_invscheme (fid, fnumber, fisforwardamount) values (32, 'T', '0')");
		sql("update t_im_purinbill set finvschemeid = 32 where fid = ?", p2);

		// No bill is audited, so asking for status C finds nothing.
		assertTrue(InvBillStatusHelper.checkBizBillStatus(query("billStatus", "C")).isEmpty());
		Map<String, Object> query = query("billStatus", "A");
		query.put("isUpdate", "1");
		// With isUpdate 1 only P1 is reported, and its bookdate and biztime move to 1 Apr, the day
		// after the window. P2, on scheme 32, keeps 10 Mar and is not reported.
		assertEquals(Collections.singletonMap("im_purinbill", Collections.singleton(p1)), InvBillStatusHelper.checkBizBillStatus(query));
		Date closeDate = day("2024-04-01");
		assertEquals(Arrays.asList(closeDate, closeDate), Arrays.asList(
				Store.query("select fbookdate, fbiztime from t_im_purinbill where fid = ?", p1).get(0).values().toArray()));
		assertEquals(day("2024-03-10"), Store.query("select fbookdate from t_im_purinbill where fid = ?", p2).get(0).get("fbookdate"));
	}

	@Test
	public void settleStatusOfOwnerBills() {
		ownerRule();
		long p4 = purIn("P4", "C", "2024-03-05T00:00:00", 11L);
		long p5 = purIn("P5", "C", "2024-03-06T00:00:00", 11L);
		long p6 = purIn("P6", "C", "2024-03-07T00:00:00", 11L);
		// P4 is given no settlement record, which sets it apart from P5 and P6.
		settle(p5, false, p6, true);

		// Status A finds P4 and B finds P5; P6 matches neither, and an unknown code X finds
		// nothing.
		assertEquals(Collections.singletonMap("im_purinbill", Collections.singleton(p4)),
				InvBillStatusHelper.checkBillSettleStatus(query("settleStatus", "A")));
		assertEquals(Collections.singletonMap("im_purinbill", Collections.singleton(p5)),
				InvBillStatusHelper.checkBillSettleStatus(query("settleStatus", "B")));
		assertTrue(InvBillStatusHelper.checkBillSettleStatus(query("settleStatus", "X")).isEmpty());
	}

	@Test
	public void outsourcingReceiptsNotVerified() {
		long o1 = 0;
		// O2 has nothing left unverified and O3 has subtype X, so only O1, with subtype M and 3
		// unverified, must be returned.
		for (Object[] bill : new Object[][] { { "O1", "M", 3 }, { "O2", "M", 0 }, { "O3", "X", 3 } }) {
			long id = Store.nextId();
			// Keeps the id of the first bill, O1.
			o1 = o1 == 0 ? id : o1;
			sql("insert into t_im_ospurinbill (fid, fbillno, forgid, fbillstatus, fbookdate) values (?,?,2,'C',?)", id, bill[0],
					at("2024-03-10T00:00:00"));
			sql("insert into t_im_ospurinbillentry (fentryid, fid, fseq, fownerid, fsubtype, fosunverifybaseqty) values (?,?,1,2,?,?)",
					Store.nextId(), id, bill[1], bill[2]);
		}
		// The result is keyed by bill id, and each entry carries the bill number and org.
		Map<Long, Map<String, Object>> bills = InvBillStatusHelper.chechOsPurinBill(day("2024-03-01"), day("2024-03-31"), Arrays.asList(2L), 10);
		assertEquals(Collections.singleton(o1), bills.keySet());
		assertEquals("O1", bills.get(o1).get("billno"));
		assertEquals(2L, bills.get(o1).get("org"));
	}
}
