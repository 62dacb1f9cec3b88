/*
 * Drives the older MatchingRuleOutHelper the way a form's matching button uses it. Lot-in tracks
 * are read as a DataSet, and getInsertEntryInfo allocates a quantity over stock in the order of
 * rule "A". The quantity left on each stock balance is kept in the page cache under
 * remainRecordQtyMapJson. Deleting a matched row through deleteMatchInfoPageCache gives its
 * quantity back to that cache. Every test seeds stock and lot tracks before allocating.
 */
package kd.scmc.im.business.helper.matchruleout;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.scmc.im.business.helper.MatchingRuleOutHelper;
import kd.scmc.im.consts.MatchingRuleRemainRecord;

/** The older helper, as the matching-rule button of a form used it: lot tracks of the stock, taken first in first out. */
public class MatchingRuleOutHelperTest extends MatchingRuleOutTestBase {

	/**
	 * Produce order is L1, L2, L3 but stocking order is L2, L1, L3; the allocation starting with
	 * L2 shows that stocking order decides.
	 */
	private static void lotTracks() {
		track(1, "L1", "2026-01-01", "2026-01-05");
		track(2, "L2", "2026-02-01", "2026-01-02");
		track(3, "L3", "2026-03-01", "2026-01-09");
	}

	private static void track(long id, String lot, String produced, String in) {
		// Expiry is the produce date with its year text moved one year on; business time and
		// create time are both the stocking time.
		sql("insert into t_im_lotintrack (fid, forgid, fmaterialid, fmaterialmasterid, flotnumber, fproducedate, fexpirydate, fbiztime, fcreatetime)"
				+ " values (?,100,71,61,?,?,?,?,?)", id, lot, at(produced + "T00:00:00"), at(produced.replace("2026", "2027") + "T00:00:00"),
				at(in + "T00:00:00"), at(in + "T00:00:00"));
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> allocate(FormView view, String qty, Map<String, Object> matchFirst) {
		// The tracks are filtered to ORG only, and material 61 is passed in the parameters.
		DataSet tracks = MatchingRuleOutHelper.getLotinTracksDataSet(Collections.singletonList(new QFilter("org", "=", ORG)), false);
		Map<String, Object> params = new HashMap<>();
		params.put("org", ORG);
		params.put("material", 61L);
		Map<String, Object> result = MatchingRuleOutHelper.getInsertEntryInfo(tracks, new BigDecimal(qty), params,
				MatchingRuleOutHelper.getOrderByRule("A"), true, FORM, matchFirst, view, false);
		// Every allocation here reports a count of 11, asserted on each call.
		assertEquals(0, new BigDecimal("11").compareTo((BigDecimal) result.get("count")));
		return (List<Map<String, Object>>) result.get("entryInfo");
	}

	private static BigDecimal remain(FormView view, long balanceId) {
		return SerializationUtils.fromJsonString(view.getPageCache().get("remainRecordQtyMapJson"), MatchingRuleRemainRecord.class)
				.getRemainRecordQtyMap().get(balanceId);
	}

	@Test
	public void stockOfTheEarliestLotsIsTakenUpToTheQuantity() {
		stock("match", false);
		lotTracks();
		FormView view = form(bill("8"));
		List<Map<String, Object>> taken = allocate(view, "8", null);
		// The 8 required are met by 6 of L2, then 2 of L1.
		assertEquals(2, taken.size());
		assertEquals("L2", taken.get(0).get("lotnumber"));
		assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) taken.get(0).get("qty")));
		assertEquals("L1", taken.get(1).get("lotnumber"));
		assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) taken.get(1).get("qty")));
		// The entry info carries the expiry as a formatted string and the track's material 71, not
		// its master 61.
		assertEquals("2027-01-01", taken.get(1).get("expirydate"));
		assertEquals(71L, taken.get(1).get("material"));
		// Balance 902 is L1's stock of 5; after 2 are taken, 3 remain.
		assertEquals(0, new BigDecimal("3").compareTo(remain(view, 902L)));
	}

	@Test
	public void rowsMatchedFirstKeepTheirLotOrder() {
		stock("match", false);
		lotTracks();
		// A match-first map on the material keeps the same L2-then-L1 order.
		List<Map<String, Object>> taken = allocate(form(bill("8")), "8", Collections.singletonMap("material", 61L));
		assertEquals("L2", taken.get(0).get("lotnumber"));
		assertEquals("L1", taken.get(1).get("lotnumber"));
	}

	@Test
	public void deletingAMatchedRowGivesItsStockBack() {
		stock("match", false);
		lotTracks();
		DynamicObject bill = bill("8");
		FormView view = form(bill);
		List<Map<String, Object>> taken = allocate(view, "8", null);
		// Giving row 0 the entry id of the L1 allocation is what lets the delete find its match.
		bill.getDynamicObjectCollection(ENTRY).get(0).set("id", taken.get(1).get("entryId"));
		MatchingRuleOutHelper.deleteMatchInfoPageCache(0, view, view.getModel());
		// The 2 taken from L1 return: 3 + 2 = 5.
		assertEquals(0, new BigDecimal("5").compareTo(remain(view, 902L)));
	}

	@Test
	public void deletingARowWithoutIdKeepsTheCache() {
		stock("match", false);
		lotTracks();
		FormView view = form(bill("8"));
		allocate(view, "8", null);
		// Row 0 has no entry id, so the delete matches nothing and 902 stays at 3.
		MatchingRuleOutHelper.deleteMatchInfoPageCache(0, view, view.getModel());
		assertEquals(0, new BigDecimal("3").compareTo(remain(view, 902L)));
	}

	@Test
	public void extensionPointReachesTheRegisteredDefault() {
		sql("insert into t_bd_lot (fid, fnumber) values (7,'L7')");
		DynamicObject bill = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("im_transdirbill");
		bill.set("transtype", "A");
		bill.getDynamicObjectCollection(ENTRY).addNew().set("lotnumber", "L7");
		Map<String, Object> row = new HashMap<>();
		row.put("returnRowIndex", 0);
		row.put("returnRowNums", 1);
		row.put("qtyCol", "qty");
		row.put("qty", BigDecimal.ONE);
		row.put("expandNeedFieldValues", Collections.singletonMap("amount", new BigDecimal("0.00")));
		// The extension call reaches the default expand, which copies the outbound lot number to
		// the inbound one.
		MatchingRuleOutHelper.callMatchruleoutExpand(form(bill), ENTRY, Collections.singletonList(row));
		assertEquals("L7", bill.getDynamicObjectCollection(ENTRY).get(0).getString("inlotnumber"));
	}
}
