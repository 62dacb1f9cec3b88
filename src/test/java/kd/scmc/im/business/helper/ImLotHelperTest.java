/*
 * Checks that ImLotHelper.getLotIntrackMap finds lot in-tracking rows by organisation,
 * inventory-info material and lot number. Rows are inserted straight into the store tables, and
 * each test reads the returned map by its key of org, material and lot.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.im.business.StoreTestBase;

public class ImLotHelperTest extends StoreTestBase {

	@Test
	public void latestTrackPerOrgMaterialAndLot() {
		sql("insert into t_bd_material (fid, fnumber) values (31,'M31')");
		sql("insert into t_bd_materialinvinfo (fid, fmasteridid) values (41,31)");
		sql("insert into t_im_lotintrack (fid, forgid, fmaterialmasterid, flotnumber, fproducedate, fbiztime) values "
				+ "(1,100,31,'L1',?,?),(2,100,31,'L1',?,?),(3,100,31,'L2',?,?),(4,200,31,'L1',?,?)",
				at("2026-01-01T00:00"), at("2026-02-01T00:00"), at("2026-01-02T00:00"), at("2026-03-01T00:00"),
				at("2026-01-03T00:00"), at("2026-03-01T00:00"), at("2026-01-04T00:00"), at("2026-04-01T00:00"));
		// Material 41 is inventory info whose master is 31, the id the tracks carry; rows 1 and 2
		// both match, while row 3 has lot L2 and row 4 has org 200.
		Map<String, DynamicObject> map = ImLotHelper.getLotIntrackMap(Arrays.asList(100L), Arrays.asList(41L), Arrays.asList("L1"));
		assertEquals(Collections.singleton("100_41_L1"), map.keySet());
		// Row 2 wins over row 1 because its biztime (1 Mar) is later than row 1's (1 Feb), so row
		// 2's produce date of 2 Jan comes back.
		assertEquals(at("2026-01-02T00:00").getTime(), map.get("100_41_L1").getDate("producedate").getTime());
	}

	@Test
	public void noCriteriaGivesNoTracks() {
		sql("insert into t_im_lotintrack (fid, forgid, fmaterialmasterid, flotnumber) values (1,100,31,'L1')");
		// A null org list with an empty material list yields an empty map even though a track row
		// exists.
		assertTrue(ImLotHelper.getLotIntrackMap(null, Collections.emptyList(), null).isEmpty());
	}
}
