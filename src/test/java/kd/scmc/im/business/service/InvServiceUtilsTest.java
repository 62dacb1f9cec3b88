/*
 * Checks that InvServiceUtils.isInvBillTpl accepts an entity built on the inventory bill template
 * but rejects both an unrelated entity and the template itself.
 */
package kd.scmc.im.business.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.entity.EntityMetadataCache;

public class InvServiceUtilsTest {
	@Test
	public void billsInheritingTheInventoryBillTemplateAreRecognised() {
		assertTrue(InvServiceUtils.isInvBillTpl(EntityMetadataCache.getDataEntityType("im_transinbill")));
		assertFalse(InvServiceUtils.isInvBillTpl(EntityMetadataCache.getDataEntityType("im_invscheme")));
		assertFalse(InvServiceUtils.isInvBillTpl(EntityMetadataCache.getDataEntityType("im_invbilltpl")));
	}
}
