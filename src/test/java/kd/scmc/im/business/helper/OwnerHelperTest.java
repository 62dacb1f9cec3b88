/*
 * Checks how owners are looked up for inventory orgs, and how transfer-out bills get their owner
 * filled in before an operation. It uses the ORG value and the bill and types helpers inherited
 * from SchemeTestBase.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.service.SchemeTestBase;

public class OwnerHelperTest extends SchemeTestBase {
	@Test
	public void ownersOfAnInventoryOrgAndItsDefaults() {
		// The owners of ORG are expected in the order 200 then 300, so the assertion also fixes
		// their order.
		assertEquals(Arrays.asList(200L, 300L), OwnerHelper.getOwners(ORG, 9L));
		assertEquals(Long.valueOf(300L), OwnerHelper.getDefaultOwner(ORG));
		// getOwnerDefValue yields 200 while getDefaultOwner yields 300 for the same org, so the
		// two methods are not the same lookup.
		assertEquals(200L, OwnerHelper.getOwnerDefValue(ORG));
		// no accounting org: the company
		assertEquals(400L, OwnerHelper.getOwnerDefValue(101L));
		// Org 101 has no default owner, yet getOwnerDefValue still yields 400, so its fallback
		// does not go through getDefaultOwner.
		assertNull(OwnerHelper.getDefaultOwner(101L));
	}

	@Test
	public void noOrgHasNoOwners() {
		assertEquals(Collections.emptyList(), OwnerHelper.getOwners(null));
		// A null org and a zero org both give the primitive 0, never null.
		assertEquals(0L, OwnerHelper.getOwnerDefValue(null));
		assertEquals(0L, OwnerHelper.getOwnerDefValue(0L));
	}

	@Test
	public void transferOutWithInTransitGetsTheInOrgsOwner() {
		DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("im_invscheme");
		scheme.set("isoutupdate", true);
		// This is the only bill expected to change: transtype B on a scheme with isoutupdate true.
		DynamicObject onWay = types(bill("im_transoutbill", "transtype", "B", "inorg", ORG, "invscheme", scheme), "", "", "bos_org", "");
		// A second row has a customer out-owner type, and the fill-in must skip it, as the null
		// assertion below shows.
		DynamicObject customerRow = onWay.getDynamicObjectCollection("billentry").addNew();
		customerRow.set("outownertype", "bd_customer");
		// The control bill is the same except for transtype A, and its rows stay as built.
		DynamicObject direct = types(bill("im_transoutbill", "transtype", "A", "inorg", ORG, "invscheme", scheme), "", "", "bos_org", "");
		OwnerHelper.handleTransOut4InOwner(new BeforeOperationArgs(new DynamicObject[] { onWay, direct }));
		DynamicObject row = onWay.getDynamicObjectCollection("billentry").get(0);
		assertEquals("bos_org", row.getString("ownertype"));
		// The owner put on the row is 200, which is the getOwnerDefValue result for the in-org
		// ORG.
		assertEquals(200L, row.getDynamicObject("owner").getPkValue());
		assertNull(customerRow.getString("ownertype"));
		assertEquals("", direct.getDynamicObjectCollection("billentry").get(0).getString("ownertype"));
	}
}
