/*
 * Checks which fields AdjustBizTypeHelper lists for copying, syncing and locking on each
 * adjustment business type. The lists are compared through toString, so both content and order
 * count.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.scmc.im.consts.AdjustBillConst;

public class AdjustBizTypeHelperTest {
	/**
	 * These six warehouse, location, owner and keeper fields are what an inspection adjustment
	 * syncs and what an unknown business type copies.
	 */
	private static final String COMMON = "warehouse, location, owner, ownertype, keeper, keepertype";

	@Test
	public void copySyncAndLockFieldsFollowTheBizType() {
		// A material adjustment copies the common fields plus project, configured code, track
		// number and WBS.
		assertEquals("[" + COMMON + ", project, configuredcode, tracknumber, wbs]",
				AdjustBizTypeHelper.getNeedCopyFields(AdjustBillConst.BIZTYPE_MATERIALADJUST).toString());
		assertTrue(AdjustBizTypeHelper.getNeedSyncFields(AdjustBillConst.BIZTYPE_LOTADJUST).contains("expirydate"));
		// The lot adjustment locks these fields, in this order.
		assertEquals("[owner, ownertype, keeper, keepertype, material, auxpty, project, unit, baseunit, invstatus, invtype, configuredcode, tracknumber, wbs]",
				AdjustBizTypeHelper.getNeedLockFields(AdjustBillConst.BIZTYPE_LOTADJUST).toString());
		assertEquals("[" + COMMON + "]", AdjustBizTypeHelper.getNeedSyncFields(AdjustBillConst.BIZTYPE_INSPECTADJUST).toString());
	}

	@Test
	public void noBizTypeGivesNothingAndAnUnknownOneOnlyTheCommonFields() {
		assertTrue(AdjustBizTypeHelper.getNeedCopyFields(null).isEmpty());
		assertTrue(AdjustBizTypeHelper.getNeedLockFields(null).isEmpty());
		// An unknown id such as 999 still gets the common copy fields. For locking it gets only
		// the four owner and keeper fields.
		assertEquals("[" + COMMON + "]", AdjustBizTypeHelper.getNeedCopyFields(999L).toString());
		assertEquals("[owner, ownertype, keeper, keepertype]", AdjustBizTypeHelper.getNeedLockFields(999L).toString());
	}
}
