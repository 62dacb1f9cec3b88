/*
 * Exercises InvBillHelper's classification of bills and entries, its base-data filters, its
 * post-import defaults and its list filter setup. Base data is inserted into store tables per
 * test, and each filter is checked by running it through QueryServiceHelper with ids().
 */
package kd.scmc.im.business.helper;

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

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.BillDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonDateFilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.business.StoreTestBase;

public class InvBillHelperTest extends StoreTestBase {

	/**
	 * Runs the filters against the entity, ordered by id, and returns the ids; it is
	 * package-visible and also used by ImWBSHelperTest.
	 */
	static List<Object> ids(String entity, QFilter... filters) {
		List<Object> ids = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters, "id")) {
			ids.add(row.get("id"));
		}
		return ids;
	}

	@Test
	public void classifiesEntriesAndBills() {
		// Sales-out billentry is outgoing only; assembly afterentity is outgoing and its billentry
		// incoming; adjust afterentity is incoming only; direct-transfer billentry is both.
		assertTrue(InvBillHelper.isOutEntry("im_saloutbill", "billentry"));
		assertFalse(InvBillHelper.isInEntry("im_saloutbill", "billentry"));
		assertTrue(InvBillHelper.isOutEntry("im_assembbill", "afterentity"));
		assertTrue(InvBillHelper.isInEntry("im_assembbill", "billentry"));
		assertFalse(InvBillHelper.isOutEntry("im_adjustbill", "afterentity"));
		assertTrue(InvBillHelper.isInEntry("im_adjustbill", "afterentity"));
		assertTrue(InvBillHelper.isOutEntry("im_transdirbill", "billentry") && InvBillHelper.isInEntry("im_transdirbill", "billentry"));

		// The flags come from the bill's own isvirtualbill and isinitbill fields, and a count bill
		// with neither set reports false for both.
		DynamicObject salOut = BusinessDataServiceHelper.newDynamicObject("im_saloutbill");
		salOut.set("isvirtualbill", true);
		salOut.set("isinitbill", true);
		DynamicObject purIn = BusinessDataServiceHelper.newDynamicObject("im_purinbill");
		purIn.set("isinitbill", true);
		DynamicObject count = BusinessDataServiceHelper.newDynamicObject("im_invcountbill");
		assertTrue(InvBillHelper.isVirtualBill(salOut) && InvBillHelper.isInitBill(salOut));
		assertFalse(InvBillHelper.isVirtualBill(purIn));
		assertTrue(InvBillHelper.isInitBill(purIn));
		assertFalse(InvBillHelper.isVirtualBill(count) || InvBillHelper.isInitBill(count));
	}

	@Test(expected = KDBizException.class)
	public void anEmptyEntryNameIsRejected() {
		// An empty entry name throws KDBizException rather than returning false.
		InvBillHelper.isOutEntry("im_saloutbill", "");
	}

	@Test
	public void filtersKeepConfiguredCodesAndTrackNumbersInForce() {
		// For material 1 only K1 passes, because K2 has status A and K4 is disabled. K3 is audited
		// and enabled, yet material 2 gives an empty result, and its material M2 is disabled.
		sql("insert into t_bd_material (fid, fnumber, fstatus, fenable) values (1,'M1','C','1'),(2,'M2','C','0')");
		sql("insert into t_bd_configuredcode (fid, fnumber, fstatus, fenable, fmaterialid) values "
				+ "(11,'K1','C','1',1),(12,'K2','A','1',1),(13,'K3','C','1',2),(14,'K4','C','0',1)");
		// Only T1 passes, because T2 has trackstatus 1 and T3 has status B.
		sql("insert into t_bd_tracknumber (fid, fnumber, fstatus, fenable, ftrackstatus) values "
				+ "(21,'T1','C','1','0'),(22,'T2','C','1','1'),(23,'T3','B','1','0')");
		assertEquals(Arrays.asList(11L), ids("bd_configuredcode", InvBillHelper.getConfigureCodeFilter(1L)));
		assertEquals(Collections.emptyList(), ids("bd_configuredcode", InvBillHelper.getConfigureCodeFilter(2L)));
		assertEquals(Arrays.asList(21L), ids("bd_tracknumber", InvBillHelper.getTrackNumberFilter()));
	}

	@Test
	public void importFillsDefaultLineTypeAndMaterialNames() {
		sql("insert into t_bd_linetype (fid, fnumber, fenable) values (31,'L31','1'),(32,'L32','1')");
		sql("insert into t_bd_biztype (fid, fnumber, fenable) values (41,'B41','1')");
		// Business type 41 lists line type 32 first but marks 31 as the default, so the default
		// flag decides, not the order.
		sql("insert into t_bd_biztypelinetype (fentryid, fid, fseq, flinetypeidid, fisdefault) values (411,41,1,32,'0'),(412,41,2,31,'1')");
		// M2 is the only disposable material.
		sql("insert into t_bd_material (fid, fnumber, fname, fisdisposable) values (1,'M1','Bolt','0'),(2,'M2','Service','1'),(3,'M3','Nut','0')");
		sql("insert into t_bd_materialinvinfo (fid, fmasteridid) values (101,1),(102,2),(103,3)");
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_saloutbill");
		bill.set("biztype", 41L);
		DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
		// Each row gives material, typed name and line type, and only the first two rows have a
		// source entry.
		Object[][] entries = { { 101L, "imported", null }, { 102L, "my service", 32L }, { 103L, "kept", null } };
		for (Object[] e : entries) {
			DynamicObject row = rows.addNew();
			row.set("material", e[0]);
			row.set("materialname", e[1]);
			row.set("linetype", e[2]);
		}
		Map<String, Object> source = new HashMap<>();
		source.put("billentry", Arrays.asList(Collections.singletonMap("material", Collections.singletonMap("number", "M1")),
				Collections.singletonMap("material", Collections.singletonMap("number", "M2"))));
		Map<String, DynamicObject> cache = new HashMap<>();

		InvBillHelper.handleDefaultValueAfterImport(new BillDataModel(bill), source, cache);

		// After the call the cache holds two entries.
		assertEquals(2, cache.size());
		// Row 1 takes M1's name and the default line type 31. Row 2, on disposable M2, keeps its
		// typed name and its line type 32. Row 3, with no source entry, is left unchanged.
		assertEquals("Bolt", rows.get(0).getString("materialname"));
		assertEquals(31L, rows.get(0).getLong("linetype"));
		assertEquals("my service", rows.get(1).getString("materialname"));
		assertEquals(32L, rows.get(1).getLong("linetype"));
		assertEquals("kept", rows.get(2).getString("materialname"));
		assertNull(rows.get(2).get("linetype"));
	}

	@Test
	public void bookDateIsRequiredOnShardedListsOnly() {
		// Sales-out has config status 2 with bookdate among its shard fields, while purchase-in
		// has status 1.
		sql("insert into t_cbs_shard_config (fid, fentitynumber, fconfigstatus, fshardingfields) values "
				+ "(1,'im_saloutbill','2','org,bookdate'),(2,'im_purinbill','1','bookdate')");
		Date today = new Date();
		// The arguments are field, must-input and default; bookdate starts optional and biztime
		// required, both defaulting to today.
		CommonDateFilterColumn bookDate = new CommonDateFilterColumn("bookdate", false, today);
		CommonDateFilterColumn bizTime = new CommonDateFilterColumn("biztime", true, today);
		InvBillHelper.setBookDateMustByListPlugin(new FilterContainerInitArgs(bookDate, bizTime), "im_saloutbill");
		// On the sharded sales-out list, bookdate becomes required with today as its default, and
		// biztime loses both.
		assertTrue(bookDate.isMustInput());
		assertEquals(today, bookDate.getDefaultValue());
		assertFalse(bizTime.isMustInput());
		assertNull(bizTime.getDefaultValue());

		bookDate = new CommonDateFilterColumn("bookdate", false, today);
		bizTime = new CommonDateFilterColumn("biztime", true, today);
		InvBillHelper.setBookDateMustByListPlugin(new FilterContainerInitArgs(bookDate, bizTime), "im_purinbill");
		// On purchase-in the columns swap: bookdate loses the default it was built with, and
		// biztime is required again with today.
		assertFalse(bookDate.isMustInput());
		assertNull(bookDate.getDefaultValue());
		assertTrue(bizTime.isMustInput());
		assertEquals(today, bizTime.getDefaultValue());
	}
}
