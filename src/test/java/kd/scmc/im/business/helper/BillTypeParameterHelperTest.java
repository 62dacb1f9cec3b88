/*
 * Checks BillTypeParameterHelper, which reads a bill type's parameter object from the im parameter
 * form or the pm one. It also reads a single field from that object. A non-bill entity, a missing
 * parameter and an empty value all give null.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;

public class BillTypeParameterHelperTest extends BillTypeTestBase {

	@Before
	public void params() {
		// Business type 501 has number "210" and 502 has "220". Both are audited, enabled and
		// bound to im_purinbill.
		bizType(501, "210", "C", "1", "im_purinbill");
		bizType(502, "220", "C", "1", "im_purinbill");
		// Bill type 11 gets business type 501 on the im form and 502 on the pm form. Bill type 12
		// has an im parameter with no business type.
		param("im_purinbill", "im_billtypeparameter", 11, 501L);
		param("im_purinbill", "pm_billtypeparameter", 11, 502L);
		param("im_purinbill", "im_billtypeparameter", 12, null);
	}

	@Test
	public void readsTheBillsOwnImAndPmParameterForms() {
		assertEquals("210", BillTypeParameterHelper.getBillTypeParameter("im_purinbill", 11L).getDynamicObject("biztype").getString("number"));
		assertEquals("210", ((DynamicObject) BillTypeParameterHelper.getBillTypeParameterValueForIM("im_purinbill", 11L, "biztype")).getString("number"));
		// The ForM variant reads the pm form, so it gives "220".
		assertEquals("220", ((DynamicObject) BillTypeParameterHelper.getBillTypeParameterValueForM("im_purinbill", 11L, "biztype")).getString("number"));
	}

	@Test
	public void nonBillEntityMissingParameterOrEmptyValueGiveNull() {
		assertNull(BillTypeParameterHelper.getBillTypeParameter("bos_org", 11L));
		assertNull(BillTypeParameterHelper.getBillTypeParameterForIM("im_saloutbill", 11L));
		// A parameter whose business type is empty gives null rather than an empty object.
		assertNull(BillTypeParameterHelper.getBillTypeParameterValueForIM("im_purinbill", 12L, "biztype"));
	}
}
