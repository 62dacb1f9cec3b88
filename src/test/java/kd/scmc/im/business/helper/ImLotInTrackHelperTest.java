/*
 * Drives ImLotInTrackHelper.dealLotInTrack with in-memory bills and checks the t_im_lotintrack
 * rows it leaves behind. Each test builds bills through bill(), adds entry rows, calls the helper,
 * then reads all tracks ordered by lot number. Lot-managed material, the updating scheme and the
 * two adjust business types come from the shared setup.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;
import kd.scmc.im.business.StoreTestBase;
import kd.scmc.im.consts.AdjustBillConst;

public class ImLotInTrackHelperTest extends StoreTestBase {

	@Before
	public void data() {
		org(ORG, "O1", true);
		sql("insert into t_bd_material (fid, fnumber) values (31,'M31'),(32,'M32')");
		sql("insert into t_bd_materialinvinfo (fid, fmasteridid, fenablelot) values (41,31,'1'),(42,32,'0')");
		sql("insert into t_im_invscheme (fid, fnumber, fisnotupdate) values (61,'S1','0'),(62,'S2','1')");
		sql("insert into t_bd_biztype (fid, fnumber) values (?,'LOT'),(?,'STATUS')", AdjustBillConst.BIZTYPE_LOTADJUST,
				AdjustBillConst.BIZTYPE_STATUSADJUST);
	}

	private static List<Map<String, Object>> tracks() {
		return Store.query("select fid, forgid, fmaterialmasterid, flotnumber, fproducedate, fbiztime from t_im_lotintrack order by flotnumber");
	}

	/**
	 * Every bill shares org ORG and biztime 1 Mar 10:00, which the asserts compare against; only
	 * the entity and the scheme vary.
	 */
	private static DynamicObject bill(String entity, long invscheme) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
		bill.set("org", ORG);
		bill.set("biztime", at("2026-03-01T10:00"));
		bill.set("invscheme", invscheme);
		return bill;
	}

	@Test
	public void auditedPurchaseInInsertsNewLotsAndUpdatesKnownOnes() {
		// Existing track 7 for L1 lets the test tell an update from an insert.
		sql("insert into t_im_lotintrack (fid, forgid, fmaterialmasterid, flotnumber, fproducedate, fbiztime) values (7,?,31,'L1',?,?)",
				ORG, at("2026-01-01T00:00"), at("2026-01-05T00:00"));
		DynamicObject bill = bill("im_purinbill", 61);
		for (String lot : new String[] { "L1", "L2" }) {
			DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
			row.set("material", 41L);
			row.set("lotnumber", lot);
			row.set("producedate", at("2026-01-01T00:00"));
		}
		ImLotInTrackHelper.dealLotInTrack(new DynamicObject[] { bill });

		List<Map<String, Object>> tracks = tracks();
		assertEquals(2, tracks.size());
		// Track 7 keeps its id and only its biztime moves to the bill's, while L2 is inserted with
		// master material 31 resolved from inventory info 41.
		assertEquals(7L, tracks.get(0).get("fid"));
		assertEquals(at("2026-03-01T10:00").getTime(), ((java.util.Date) tracks.get(0).get("fbiztime")).getTime());
		assertEquals("L2", tracks.get(1).get("flotnumber"));
		assertEquals(31L, tracks.get(1).get("fmaterialmasterid"));
		assertEquals(ORG, tracks.get(1).get("forgid"));
	}

	@Test
	public void adjustAndDisassemblyBillsTrackTheAfterRowsOfLotMaterials() {
		DynamicObject bill = bill("im_adjustbill", 61);
		bill.set("biztype", AdjustBillConst.BIZTYPE_LOTADJUST);
		DynamicObject disassembly = bill("im_disassemblebill", 61);
		// Each bill gets one row whose after-entries hold a lot material (41) and a non-lot one
		// (42), with a lot number naming the entity and the material.
		for (DynamicObject b : new DynamicObject[] { bill, disassembly }) {
			DynamicObject row = b.getDynamicObjectCollection("billentry").addNew();
			for (long material : new long[] { 41, 42 }) {
				DynamicObject after = row.getDynamicObjectCollection("afterentity").addNew();
				after.set("material1", material);
				after.set("lotnumber1", b.getDataEntityType().getName() + material);
			}
			ImLotInTrackHelper.dealLotInTrack(new DynamicObject[] { b });
		}

		List<Map<String, Object>> tracks = tracks();
		// There are two tracks, not four: only material 41 of each bill is tracked, and the lots
		// are taken from the after-entries rather than from billentry.
		assertEquals(2, tracks.size());
		assertEquals("im_adjustbill41", tracks.get(0).get("flotnumber"));
		assertEquals("im_disassemblebill41", tracks.get(1).get("flotnumber"));
	}

	@Test
	public void directTransferTracksTheInLotAndLeavesTheBillAlone() {
		DynamicObject bill = bill("im_transdirbill", 61);
		// In transfer type B the helper tracks inlotnumber, and the row's own lotnumber must still
		// be OUT1 afterwards.
		bill.set("transtype", "B");
		DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
		row.set("material", 41L);
		row.set("lotnumber", "OUT1");
		row.set("inlotnumber", "IN1");
		ImLotInTrackHelper.dealLotInTrack(new DynamicObject[] { bill });

		assertEquals("IN1", tracks().get(0).get("flotnumber"));
		assertEquals("OUT1", row.getString("lotnumber"));
	}

	@Test
	public void adjustBillsOfOtherTypesOrSchemesThatDoNotUpdateAreSkipped() {
		DynamicObject status = bill("im_adjustbill", 61);
		status.set("biztype", AdjustBillConst.BIZTYPE_STATUSADJUST);
		// A status-adjust bill with a lot material and a purchase-in on non-updating scheme 62
		// must both leave the track table empty.
		status.getDynamicObjectCollection("billentry").addNew().getDynamicObjectCollection("afterentity").addNew().set("material1", 41L);
		DynamicObject noUpdate = bill("im_purinbill", 62);
		noUpdate.getDynamicObjectCollection("billentry").addNew().set("lotnumber", "L9");
		ImLotInTrackHelper.dealLotInTrack(new DynamicObject[] { status });
		ImLotInTrackHelper.dealLotInTrack(new DynamicObject[] { noUpdate });
		assertTrue(tracks().isEmpty());
	}

	@Test(expected = KDBizException.class)
	public void adjustBillWithoutBizTypeIsRefused() {
		// An adjust bill with no biztype set is refused with KDBizException instead of being
		// skipped.
		ImLotInTrackHelper.dealLotInTrack(new DynamicObject[] { bill("im_adjustbill", 61) });
	}
}
