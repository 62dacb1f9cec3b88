/*
 * Tests BotpPushHepler, which reads conversion results and follows t_botp_link rows between source
 * and target entry rows. links() writes three link rows keyed by each entity's billentry table id.
 * The helpers then walk down from a row to every descendant, one hop down to a chosen target form,
 * or up to a chosen source form, and build maps from target rows back to source rows. The
 * conversion test needs no link rows.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.StoreTestBase;

/** Receipt row 1001 (bill 100) was converted to purchase-in row 2001 (bill 200), split on to purchase-in row 2002 (bill 201) and pushed on to sales-out row 3001 (bill 300). */
public class BotpPushHeplerTest extends StoreTestBase {

	/**
	 * Link rows store table ids, not entity names, so the id of the entity's billentry table is
	 * read from metadata.
	 */
	private static long table(String entity) {
		return EntityMetadataCache.loadTableDefine(entity, "billentry").getTableId();
	}

	private static void links() {
		long rec = table("im_purreceivebill");
		long in = table("im_purinbill");
		long out = table("im_saloutbill");
		// The six parameters fill the placeholders in pairs, source table then target table:
		// receipt to purchase-in, purchase-in to purchase-in, purchase-in to sales-out.
		sql("insert into t_botp_link (fid, fstableid, fsbillid, fsentryid, fttableid, ftbillid, ftentryid) values"
				+ " (1,?,100,1001,?,200,2001),(2,?,200,2001,?,201,2002),(3,?,200,2001,?,300,3001)", rec, in, in, in, in, out);
	}

	@Test
	public void targetBillsOfAConversion() {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_purinbill");
		bill.set("billno", "IN-1");
		ConvertOperationResult result = new ConvertOperationResult(true, "im_purinbill", Collections.singletonList(bill));
		// The returned bill carries the same field values but is a different object from the one
		// in the result.
		DynamicObject target = BotpPushHepler.getTargetObjectWithRefence(result).get(0);
		assertEquals("IN-1", target.getString("billno"));
		assertNotSame(bill, target);
		assertEquals(1, BotpPushHepler.getTargetObject(result).size());
		// An unsuccessful conversion gives null, not an empty list.
		assertNull(BotpPushHepler.getTargetObject(new ConvertOperationResult(false, "im_purinbill", Collections.singletonList(bill))));
	}

	@Test
	public void rowsAreTrackedDownAndUpTheLinks() {
		links();
		// The walk is transitive and spans all target forms: 1001 reaches 2001, and 2001 then
		// reaches 2002 and 3001.
		assertEquals(new HashSet<>(Arrays.asList(2001L, 2002L, 3001L)),
				BotpPushHepler.getAllTrackDowBillInfo("im_purreceivebill", "billentry", Arrays.asList(1001L)));
		// Restricting the target to purchase-in drops the sales-out row 3001.
		assertEquals(new HashSet<>(Arrays.asList(2002L)),
				BotpPushHepler.getTrackDownBillInfo("im_purinbill", "billentry", Arrays.asList(2001L), "im_purinbill", "billentry"));
		assertEquals(new HashSet<>(Arrays.asList(2001L)),
				BotpPushHepler.getTrackUpBillInfo("im_saloutbill", "billentry", Arrays.asList(3001L), "im_purinbill", "billentry"));
		// Keys are target entry ids, values the source entry id they trace back to.
		Map<Long, Long> down = new HashMap<>();
		down.put(2001L, 1001L);
		// With only 1001 requested, the split row 2002 is absent, as it links from 2001, not 1001.
		assertEquals(down, BotpPushHepler.getTrackDownBillMap("im_purreceivebill", "billentry", Arrays.asList(1001L), "im_purinbill", "billentry"));
		// a row split from a requested row maps to that row's own source
		down.put(2002L, 1001L);
		assertEquals(down, BotpPushHepler.getTrackDownBillMap("im_purreceivebill", "billentry", Arrays.asList(100L, 200L),
				Arrays.asList(1001L, 2001L), "im_purinbill", "billentry"));
		Map<Long, java.util.List<Long>> entries = BotpPushHepler.getTrackDownEntryIdsMap("im_purreceivebill", "billentry",
				Collections.singleton(100L), Arrays.asList(1001L), "im_saloutbill", "billentry");
		// Compared as sets because list order is not fixed; the intermediate purchase-in rows
		// appear next to the sales-out row.
		assertEquals(new HashSet<>(Arrays.asList(2001L, 2002L, 3001L)), new HashSet<>(entries.get(1001L)));
	}

	@Test
	public void anUnknownTargetEntryOrNoRowsFindNothing() {
		links();
		// An unknown entry name gives an empty result rather than an exception.
		assertTrue(BotpPushHepler.getTrackDownBillInfo("im_purreceivebill", "billentry", Arrays.asList(1001L), "im_purinbill", "nosuch").isEmpty());
		assertTrue(BotpPushHepler.getTrackUpBillInfo("im_saloutbill", "billentry", Arrays.asList(3001L), "im_purinbill", "nosuch").isEmpty());
		// An empty list of entry ids gives an empty map.
		assertTrue(BotpPushHepler.getTrackDownEntryIdsMap("im_purreceivebill", "billentry", Collections.singleton(100L),
				Collections.emptyList(), "im_purinbill", "billentry").isEmpty());
	}
}
