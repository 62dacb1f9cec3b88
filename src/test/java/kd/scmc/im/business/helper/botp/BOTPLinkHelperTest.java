/*
 * Tests the lookups BOTPLinkHelper makes in t_botp_link, where each row ties a source table, bill
 * and entry to a target table, bill and entry. One test asks which demand rows of a saved
 * requisition came from another requisition. The others build an unsaved sales-out bill whose
 * entry carries its own link subrows, and check that upstream bills and rows are gathered across
 * more than one hop. Table ids come from entity metadata, so link rows are inserted with those ids
 * and not with fixed numbers.
 */
package kd.scmc.im.business.helper.botp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.StoreTestBase;

public class BOTPLinkHelperTest extends StoreTestBase {

	/**
	 * Resolves the table id of an entity's billentry entry, so that inserted link rows match the
	 * ids the helper queries by.
	 */
	private static long table(String entity) {
		return EntityMetadataCache.loadTableDefine(entity, "billentry").getTableId();
	}

	@Test
	public void splitDemandRowsGetTheirSourceBillEntryAndSequence() {
		sql("insert into t_im_materialreqbill (fid) values (900),(901)");
		sql("insert into t_im_materialreqbillentry (fentryid, fid, fseq) values (9001,900,1),(9002,900,2),(9011,901,1),(9012,901,2)");
		long req = table("im_materialreqbill");
		// Link 1 runs from requisition 900 row 9002 to requisition 901 row 9011. Link 2 runs from
		// a sales order into row 9012, so only 9011 has a requisition source and the map holds one
		// key.
		sql("insert into t_botp_link (fid, fstableid, fsbillid, fsentryid, fttableid, ftbillid, ftentryid) values (1,?,900,9002,?,901,9011),(2,?,600,6001,?,901,9012)",
				req, req, table("sm_salorder"), req);
		Map<Long, Map<String, Object>> found = BOTPLinkHelper.getDemandBOTPLinkBillEntryIds("im_materialreqbill", "billentry", new Long[] { 901L },
				new Long[] { 9011L, 9012L });
		// Expected source of row 9011: bill 900, entry 9002, and the seq 2 that the requisition
		// entry table holds for 9002.
		Map<String, Object> source = new HashMap<>();
		source.put("id", 900L);
		source.put("entryid", 9002L);
		source.put("seq", 2);
		assertEquals(1, found.size());
		assertEquals(source, found.get(9011L));
	}

	/**
	 * Builds sales-out bill 700 with one row 7001 in memory only. When linked, the row's
	 * billentry_lk subrow points to sales order 600 row 6001.
	 */
	private static DynamicObject unsavedSalesOut(boolean linked) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_saloutbill");
		bill.set("id", 700L);
		DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
		row.set("id", 7001L);
		if (linked) {
			DynamicObject link = row.getDynamicObjectCollection("billentry_lk").addNew();
			link.set("billentry_lk_stableid", table("sm_salorder"));
			link.set("billentry_lk_sbillid", 600L);
			link.set("billentry_lk_sid", 6001L);
		}
		return bill;
	}

	@Test
	public void anUnsavedBillGetsItsUpstreamBillsAndRows() {
		// Sales order 600 row 6001 itself came from delivery notice 500 row 5001. This second hop
		// exists only in the link table, not on the unsaved bill.
		sql("insert into t_botp_link (fid, fstableid, fsbillid, fsentryid, fttableid, ftbillid, ftentryid) values (1,?,500,5001,?,600,6001)",
				table("sm_delivernotice"), table("sm_salorder"));
		DynamicObject bill = unsavedSalesOut(true);
		Map<String, Map<Long, List<Object>>> up = BOTPLinkHelper.getBotpUpLink4NoSave(bill, bill.getDynamicObjectCollection("billentry"),
				"im_saloutbill", "billentry");
		// Results are keyed by the bill entity or entry name, then by this bill's or row's id.
		// They list the direct source first and the earlier one after it: 600 then 500, and 6001
		// then 5001.
		assertEquals(Arrays.asList(600L, 500L), up.get("im_saloutbill").get(700L));
		assertEquals(Arrays.asList(6001L, 5001L), up.get("billentry").get(7001L));
	}

	@Test
	public void anUnsavedBillWithoutLinksHasNone() {
		DynamicObject bill = unsavedSalesOut(false);
		// With no link subrows the whole result map is empty, not a map of empty lists.
		assertTrue(BOTPLinkHelper.getBotpUpLink4NoSave(bill, bill.getDynamicObjectCollection("billentry"), "im_saloutbill", "billentry").isEmpty());
	}
}
