/*
 * Checks how BillTypeHelper looks up bill types by number, by id and by entity. Only audited
 * (status C) and enabled types are returned, and the entity's default type comes first. Anything
 * else gives null.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

public class BillTypeHelperTest extends BillTypeTestBase {

	@Before
	public void billTypes() {
		// The arguments are id, number, form, status, enabled flag and default flag. Type 13 is
		// disabled and type 14 is not audited.
		billType(11, "IM_PUR_STD", "im_purinbill", "C", "1", false);
		billType(12, "IM_PUR_DEF", "im_purinbill", "C", "1", true);
		billType(13, "IM_PUR_OFF", "im_purinbill", "C", "0", true);
		billType(14, "IM_PUR_NEW", "im_purinbill", "A", "1", true);
	}

	@Test
	public void findsAuditedEnabledTypesByNumberIdAndEntityDefaultFirst() {
		assertEquals("im_purinbill", BillTypeHelper.getBillTypeByNumber("IM_PUR_STD").getString("billformid"));
		assertEquals("IM_PUR_DEF", BillTypeHelper.getBillTypeByID(12L).getString("number"));
		// The id may also be given as a String.
		assertEquals("IM_PUR_STD", BillTypeHelper.getBillTypeByID("11").getString("number"));
		// The default type 12 comes before 11, and types 13 and 14 are left out.
		assertEquals("[12, 11]", new ArrayList<>(BillTypeHelper.getBillTypesByEntity("im_purinbill").keySet()).toString());
		assertEquals("IM_PUR_DEF", BillTypeHelper.getBillTypeByEntity("im_purinbill").getString("number"));
	}

	@Test
	public void disabledUnauditedOrMissingTypesGiveNull() {
		assertNull(BillTypeHelper.getBillTypeByNumber("IM_PUR_OFF"));
		assertNull(BillTypeHelper.getBillTypeByID(14L));
		// An entity with no usable type gives null, not an empty map.
		assertNull(BillTypeHelper.getBillTypesByEntity("im_saloutbill"));
		assertNull(BillTypeHelper.getBillTypeByEntity("im_saloutbill"));
	}
}
