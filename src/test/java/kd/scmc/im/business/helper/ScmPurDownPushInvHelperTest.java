/*
 * Verifies the calls that inventory makes into purchasing through ECServiceHelper and
 * ECGlobalSession, and how deleteScmDownInvBill removes downstream bills. After each call the
 * tests read the static SESSIONS and CALLS lists. A session is expected to carry a name, a
 * businessInfo list of entity#id keys, and a services map keyed by service path; each service
 * holds the param being checked.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.tx.ec.consumer.ECServiceHelper;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;
import kd.scmc.im.business.StoreTestBase;

/** The purchase side's calls into inventory: write-back of receipts, deleting downstream bills, reserve release on row close. */
public class ScmPurDownPushInvHelperTest extends StoreTestBase {

	@Before
	public void clearCalls() {
		// Both lists are static and shared across tests, so without this clearing an earlier
		// test's record would sit at index 0.
		ECGlobalSession.SESSIONS.clear();
		ECServiceHelper.CALLS.clear();
	}

	/**
	 * Inserts a bare purchase-in bill numbered IN-<id> with the given status, then loads it back
	 * as a DynamicObject.
	 */
	private static DynamicObject purIn(long id, String status) {
		sql("insert into t_im_purinbill (fid, fbillno, fbillstatus) values (?,?,?)", id, "IN-" + id, status);
		return BusinessDataServiceHelper.loadSingle(id, "im_purinbill");
	}

	@Test
	public void receiptWriteBackRegistersTheParamsOfModuleReceiptPushes() {
		DynamicObject bill = purIn(1, "C");
		// Two push records target bill 1: one from pur_modulereceipt (source entry 301, target
		// entry 11) and one from another entity, and only the first should reach the param.
		sql("insert into t_msisv_unionpush_record (fid, frelentity, frelentryid, ftgtentity, ftgtbillid, ftgtentryid) values"
				+ " (1,'pur_modulereceipt',301,'im_purinbill',1,11), (2,'pur_other',302,'im_purinbill',1,12)");
		ImECServiceHelper.callScmPurUpdReceiptDataService(new DynamicObject[] {bill});

		Map<String, Object> session = ECGlobalSession.SESSIONS.get(0);
		assertEquals("im_wbpurreceipt", session.get("name"));
		assertEquals(Arrays.asList("im_purinbill#1"), session.get("businessInfo"));
		Map<?, ?> param = (Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) session.get("services")).get("scmc/im/ScmPurUpdReceiptDataService")).get("param");
		// The param is keyed by source entry 301 as a Long, which the get(301L) below depends on.
		assertEquals("[301]", param.keySet().toString());
		// A TreeMap sorts the inner keys so that the toString comparison does not depend on the
		// map's order.
		assertEquals("{billid=1, billno=IN-1, billtype=im_purinbill, entryid=11}", new java.util.TreeMap<>((Map<?, ?>) param.get(301L)).toString());
	}

	@Test
	public void noModuleReceiptPushStartsNoSession() {
		// With no push record for the bill, no session is opened at all.
		ImECServiceHelper.callScmPurUpdReceiptDataService(new DynamicObject[] {purIn(1, "C")});
		assertTrue(ECGlobalSession.SESSIONS.isEmpty());
	}

	@Test
	public void downstreamBillsOfEachStatusAreDeleted() {
		purIn(1, "A");
		purIn(2, "B");
		purIn(3, "C");
		Map<String, Object> param = new HashMap<>();
		param.put("entityName", "im_purinbill");
		// Bills 1 to 3 in statuses A, B and C must all be gone. Id 4 has no bill, yet the result
		// is still a success.
		param.put("ids", Arrays.asList(1L, 2L, 3L, 4L));
		Map<String, Object> result = ScmPurDownPushInvHelper.deleteScmDownInvBill(param);
		assertEquals(true, result.get("isSuccess"));
		assertTrue(Store.query("select fid from t_im_purinbill").isEmpty());

		// The same param map is forwarded unchanged as the service param.
		ImECServiceHelper.callScmPurBillUnAduitAndDeleteService(param, Arrays.asList("im_purinbill#1"));
		Map<String, Object> session = ECGlobalSession.SESSIONS.get(0);
		assertEquals("im_deletepurbill", session.get("name"));
		assertEquals("ScmPurBillUnAduitAndDeleteService", session.get("businessType"));
		assertEquals(param, ((Map<?, ?>) ((Map<?, ?>) session.get("services")).get("scmc/im/ScmPurBillUnAduitAndDeleteService")).get("param"));
	}

	@Test
	public void aBillGoneBeforeItsTurnIsReportedAndTheRestDeleted() {
		purIn(1, "B");
		purIn(2, "A");
		Map<String, Object> param = new HashMap<>();
		param.put("entityName", "im_purinbill");
		// Id 1 is listed twice. Its second visit finds the bill gone, which is reported under key
		// 1 and turns isSuccess false, while bill 2 is still deleted.
		param.put("ids", Arrays.asList(1L, 1L, 2L));
		Map<String, Object> result = ScmPurDownPushInvHelper.deleteScmDownInvBill(param);
		assertFalse((Boolean) result.get("isSuccess"));
		assertEquals("[1]", ((Map<?, ?>) result.get("message")).keySet().toString());
		assertTrue(Store.query("select fid from t_im_purinbill").isEmpty());
	}

	@Test
	public void rowCloseAndUncloseReleaseReserves() {
		// A TreeSet iterates 5 before 6, which matches the expected order of businessInfo.
		ImECServiceHelper.billRowCloseReserveRelease(new java.util.TreeSet<>(Arrays.asList(5L, 6L)), "im_transapply", "rowclose");
		ImECServiceHelper.billRowUnCloseReserveRelease(new java.util.TreeSet<>(Arrays.asList(5L)), "im_transapply", "rowunclose");
		List<Map<String, Object>> calls = ECServiceHelper.CALLS;
		// Close and unclose use different scene codes but both pass the op name on as rowOp; each
		// businessInfo key is entity#op#id.
		assertEquals("rowreserverelease", calls.get(0).get("sceneCode"));
		assertEquals(Arrays.asList("im_transapply#rowclose#5", "im_transapply#rowclose#6"), calls.get(0).get("businessInfo"));
		assertEquals("rowclose", ((Map<?, ?>) calls.get(0).get("param")).get("rowOp"));
		assertEquals("rowunreserverelease", calls.get(1).get("sceneCode"));
		assertEquals("rowunclose", ((Map<?, ?>) calls.get(1).get("param")).get("rowOp"));
	}
}
