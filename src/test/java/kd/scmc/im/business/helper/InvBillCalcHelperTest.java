/*
 * Checks InvBillCalcHelper.entryAuxptyQtyCalc on one row of an other-in form, after units() has
 * set up the units.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public class InvBillCalcHelperTest extends FormTestBase {

	@Test
	public void secondaryQuantityFromBaseQuantityInTheSecondaryUnitsRounding() {
		units();
		DynamicObject row = otherInForm(1, 1).getModel().getEntryRowEntity("billentry", 0);
		row.set("unit2nd", 2L);
		// Base quantity 25 with secondary unit 2 must come out as 2.09, from unit 2's conversion
		// and rounding as units() defines them.
		row.set("baseqty", dec("25"));
		InvBillCalcHelper.entryAuxptyQtyCalc(row, "im_otherinbill", new HashMap<>());
		assertEquals(dec("2.09"), row.getBigDecimal("qtyunit2nd"));
	}

	@Test(expected = KDBizException.class)
	public void aMaterialWithoutMasterIsRefused() {
		units();
		// Inventory info 42 is inserted with no master material, and computing for it raises
		// KDBizException.
		sql("insert into t_bd_materialinvinfo (fid) values (42)");
		DynamicObject row = otherInForm(1, 1).getModel().getEntryRowEntity("billentry", 0);
		row.set("material", 42L);
		InvBillCalcHelper.entryAuxptyQtyCalc(row, "im_otherinbill", new HashMap<>());
	}
}
