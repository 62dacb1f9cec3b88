/*
 * Checks that getGenerateSettleBills maps each requested source bill id to its settlement bill
 * ids, grouped by the form number of the bill type. Entity object rows resolve type ids 1 and 2 to
 * form numbers.
 */
package kd.scmc.im.business.helper.settle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;

import kd.scmc.im.business.StoreTestBase;

/** The settlement bills that settlement logs record for source bills. */
public class SettleBillHelperTest extends StoreTestBase {

	@Test
	public void settleBillsBySourceBillAndType() {
		sql("insert into t_meta_entityobject (fid, fnumber) values (1,'im_saloutbill'), (2,'im_purinbill')");
		// Source 5 has two logs and source 6 has one. Source 7 also has one, but it is not
		// requested.
		sql("insert into t_ism_settlelog (fid, fsourceid) values (10, 5), (11, 5), (12, 6), (13, 7)");
		// Entry 112 has settle bill id 0, and bill 900 appears in both logs of source 5.
		sql("insert into t_ism_settlelogentry (fid, fentryid, fsettlebillid, fsettlebilltypeid) values"
				+ " (10,101,900,1), (10,102,901,2), (11,111,900,1), (11,112,0,2), (12,121,902,2), (13,131,903,1)");
		java.util.Map<Long, java.util.Map<String, java.util.HashSet<Long>>> bills = SettleBillHelper.getGenerateSettleBills(Arrays.asList(5L, 6L));
		// Source 7 is absent because only 5 and 6 were asked for.
		assertEquals("[5, 6]", new TreeSet<>(bills.keySet()).toString());
		// 900 shows once because ids collect in a set. The 0 id under type 2 is dropped, leaving
		// only 901.
		assertEquals("{im_purinbill=[901], im_saloutbill=[900]}", new TreeMap<>(bills.get(5L)).toString());
		assertEquals("{im_purinbill=[902]}", bills.get(6L).toString());
	}

	@Test
	public void noLogsGiveNoBills() {
		// With no log rows the map is empty, rather than holding an empty entry for 5.
		assertTrue(SettleBillHelper.getGenerateSettleBills(Collections.singletonList(5L)).isEmpty());
	}
}
