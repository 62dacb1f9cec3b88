/*
 * Checks how BizTypeHelper picks business types for a bill form and a bill type, and how it maps a
 * business category to material types. The @Before fixture seeds two purchase-in bill types, five
 * business types and one parameter row before every test. The tests read that data back through
 * BizTypeHelper and BillTypeHelper: the first covers the cases that find something, the second the
 * cases that give null or an empty result.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bd.sbd.enums.BizCategoryEnum;
import kd.bos.dataentity.entity.DynamicObject;

public class BizTypeHelperTest extends BillTypeTestBase {

	@Before
	public void bizTypes() {
		// Bill types 11 and 12 differ only in the last flag, and only bill type 11 gets a
		// parameter row below, so only 11 yields business types.
		billType(11, "IM_PUR_STD", "im_purinbill", "C", "1", true);
		billType(12, "IM_PUR_OTHER", "im_purinbill", "C", "1", false);
		// Only 501, 502 and 503 (numbers 210, 110, 380) come back from getBizTypeByEntityID; 504
		// differs only in its fourth argument and 505 only in its third.
		bizType(501, "210", "C", "1", "im_purinbill");
		bizType(502, "110", "C", "1", "im_purinbill", "im_saloutbill");
		bizType(503, "380", "C", "1", "im_purinbill");
		bizType(504, "220", "C", "0", "im_purinbill");
		bizType(505, "230", "A", "1", "im_purinbill");
		// The ids in the parameter come back from getBizTypeIds in the given order, 503, 504, 501,
		// 502, including 504, which is not among the entity's listed types.
		param("im_purinbill", "im_billtypeparameter", 11, 501L, 503L, true, 504L, true, 501L, false, 502L, true);
	}

	@Test
	public void findsBizTypesOfEntityAndBillTypeAndMaterialTypesOfCategory() {
		List<DynamicObject> bizTypes = BizTypeHelper.getBizTypeByEntityID("im_purinbill");
		// The list is expected sorted by number, not by id.
		assertEquals("[110, 210, 380]", bizTypes.stream().map(b -> b.getString("number")).collect(Collectors.toList()).toString());
		DynamicObject billType = BillTypeHelper.getBillTypeByEntity("im_purinbill");
		assertEquals(501L, BizTypeHelper.getBillType("im_purinbill", bizTypes, billType).getPkValue());
		assertEquals(502L, BizTypeHelper.getBizTypeByBillType("im_purinbill", billType).getPkValue());
		assertEquals("[503, 504, 501, 502]", BizTypeHelper.getBizTypeIds(11L, "im_purinbill").toString());
		assertEquals("[7]", BizTypeHelper.getMaterialQFilterByBizCategory(BizCategoryEnum.FY.getValue()).toString());
		assertEquals("[8]", BizTypeHelper.getMaterialQFilterByBizCategory(BizCategoryEnum.ZC.getValue()).toString());
	}

	@Test
	public void billTypeWithoutParameterOrBizTypeOutsideListGivesNothing() {
		DynamicObject other = BillTypeHelper.getBillTypeByID(12L);
		assertNull(BizTypeHelper.getBizTypeByBillType("im_purinbill", other));
		assertTrue(BizTypeHelper.getBizTypeIds(12L, "im_purinbill").isEmpty());
		// The sales-out list holds only 502, so 501, the result for this bill type on the
		// purchase-in form, is not in it and null comes back.
		assertNull(BizTypeHelper.getBillType("im_purinbill", BizTypeHelper.getBizTypeByEntityID("im_saloutbill"),
				BillTypeHelper.getBillTypeByID(11L)));
		assertTrue(BizTypeHelper.getMaterialQFilterByBizCategory(BizCategoryEnum.BZ.getValue()).isEmpty());
	}
}
