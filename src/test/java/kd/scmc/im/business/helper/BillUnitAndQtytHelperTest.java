/*
 * Checks the unit and quantity helpers on an other-inbound form set up by FormTestBase.units().
 * Changing qty, audit qty or unit recomputes the base quantity. Rate lookups go between units,
 * with caching. getQty builds quantities from a base quantity, and values are rounded to a unit's
 * precision.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.cache.PageCache;

public class BillUnitAndQtytHelperTest extends FormTestBase {

	@Test
	public void qtyAuditQtyAndUnitChangesRecomputeBaseQty() {
		units();
		IDataModel model = otherInForm(1, 2).getModel();
		model.setValue("qty", dec("1.234"), 0);
		BillQtyAndUnitHelper.setBizQtyAndUnit(model, 0, "qty", dec("1.234"));
		// The base quantity is 15, an integer, not the bare product of 1.234 and a rate.
		assertEquals(dec("15"), model.getValue("baseqty", 0));

		model.setValue("auditqty", dec("2"), 0);
		// After the unit changes, the base quantity follows the audit qty, 2 × 12 = 24, while qty
		// becomes 1.24.
		BillUnitAndQtytHelper.setBizQtyAndUnitWithAuditQty(model, 0, "unit", load("bd_measureunits", 2));
		assertEquals(dec("1.24"), model.getValue("qty", 0));
		assertEquals(dec("24"), model.getValue("baseqty", 0));
	}

	@Test
	public void aRowWithoutMaterialOrANullUnitIsLeftAlone() {
		units();
		IDataModel model = otherInForm(1, 2).getModel();
		model.setValue("qty", dec("1.234"), 0);
		// A null unit changes neither qty nor base qty.
		BillUnitAndQtytHelper.setBizQtyAndUnit(model, 0, "unit", null);
		model.setValue("material", null, 0);
		// Once the row has no material, setting qty to 5 is ignored and base qty stays zero.
		BillUnitAndQtytHelper.setBizQtyAndUnit(model, 0, "qty", dec("5"));
		assertEquals(dec("1.234"), model.getValue("qty", 0));
		assertEquals(BigDecimal.ZERO, model.getValue("baseqty", 0));
	}

	@Test
	public void ratesAndQuantitiesAcrossUnits() {
		units();
		PageCache cache = new PageCache("rates");
		// Unit 2 to unit 1 for material 31 is 12, at 10 decimals. The page-cache overload stores
		// it under "unitRateCache__31_2_1" as a string.
		assertEquals(dec("12.0000000000"), BillUnitAndQtytHelper.getUnitRateConv(31L, 2L, 1L, cache));
		assertEquals("12.0000000000", cache.get("unitRateCache__31_2_1"));
		Map<String, String> map = new HashMap<>();
		// The reverse rate is 1/12, cut to 10 decimals: 0.0833333333.
		assertEquals(dec("0.0833333333"), BillUnitAndQtytHelper.getUnitRateConv(31L, 1L, 2L, map));
		// There is no conversion to unit 3, so the rate is ZERO and the converted quantity is 0.
		assertEquals(BigDecimal.ZERO, BillUnitAndQtytHelper.getUnitRateConv(31L, 3L, 1L));
		assertEquals(dec("0"), BillUnitAndQtytHelper.getDesQtyConv(load("bd_material", 31), load("bd_measureunits", 1),
				dec("5"), load("bd_measureunits", 3)));

		// All the other units and quantities are null, so everything comes from the base quantity
		// of 30 in unit 1.
		Map<String, Object> qty = BillQtyAndUnitHelper.getQty(load("bd_materialinventoryinfo", 41), dec("30"),
				load("bd_measureunits", 1), null, null, null, null, null, null);
		// 30 / 12 gives 2.5 in unit 2, which the result also returns as its unit. The price
		// quantity stays at 30.
		assertEquals(dec("2.5000000000"), qty.get("qty"));
		assertEquals(dec("2.5000000000"), qty.get("qtybizunit"));
		assertEquals(dec("30.0000000000"), qty.get("priceqty"));
		assertEquals(2L, ((kd.bos.dataentity.entity.DynamicObject) qty.get("unit")).getPkValue());
	}

	@Test
	public void roundsToTheUnitsPrecisionAndMode() {
		units();
		IDataModel model = otherInForm(1, 3).getModel();
		// The unit on row 0 gives 1.2399 → 1.239.
		assertEquals(dec("1.239"), PrecisionAccountHelper.dealWithprecision(model, "unit", 0, dec("1.2399")));
		// Unit 1 gives 1.5 → 2.
		assertEquals(dec("2"), PrecisionAccountHelper.dealWithprecision(load("bd_measureunits", 1), dec("1.5")));
		assertEquals(BigDecimal.ZERO, PrecisionAccountHelper.dealWithprecision(load("bd_measureunits", 2), null));
		// A null value gives ZERO, and a null unit returns the value unchanged.
		assertEquals(dec("1.5"), PrecisionAccountHelper.dealWithprecision(null, dec("1.5")));
	}
}
