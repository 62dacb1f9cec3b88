/*
 * Checks FarmProductsHelper on farm and standard purchase-in bills. bill() seeds both bill types
 * and two materials, then builds a bill with one row per rate string. Farm bills get a
 * farm-products filter on material lists, take the material's deductible rate and get a zero rate
 * on a material without one. A standard bill, or the farm type on another form, is not a farm
 * bill: it gets no filter and loses its farm fields.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.BillDataModel;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.StoreTestBase;

/** Bill types 11 (standard purchase-in), 12 (farm purchase-in); material 41 (master 31, deductible rate 9), 42 (master 32, none). */
public class FarmProductsHelperTest extends StoreTestBase {

	/**
	 * Every row uses material 41 and an intercostamt of 100, so only the rate differs between
	 * rows.
	 */
	private static DynamicObject bill(String entity, long billType, String... rates) {
		sql("insert into t_bas_billtype (fid, fnumber) values (11,'im_PurInBill_STD_BT_S'),(12,'im_PurInBill_FARM_BT_S')");
		sql("insert into t_bd_material (fid, fdeductiblerate, ffarmproducts) values (31,9,'1'),(32,null,'0')");
		sql("insert into t_bd_materialinvinfo (fid, fmasteridid) values (41,31),(42,32)");
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
		bill.set("billtype", billType);
		for (String rate : rates) {
			DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
			row.set("material", 41L);
			row.set("deductiblerate", new BigDecimal(rate));
			row.set("intercostamt", new BigDecimal("100"));
		}
		return bill;
	}

	@Test
	public void farmBillsListFarmMaterialsAndTakeTheirDeductibleRates() {
		DynamicObject bill = bill("im_purinbill", 12L, "0", "3");
		BillDataModel model = new BillDataModel(bill);
		ListShowParameter list = new ListShowParameter();
		FarmProductsHelper.materialSelect(model, list);
		assertEquals("masterid.farmproducts = true", list.getListFilterParameter().getQFilters().get(0).toString());
		// Row 0 had rate 0 and takes the material's 9; row 1 had 3 and keeps it.
		FarmProductsHelper.setDeductibleRate(bill);
		assertEquals(0, new BigDecimal("9").compareTo(bill.getDynamicObjectCollection("billentry").get(0).getBigDecimal("deductiblerate")));
		assertEquals(0, new BigDecimal("3").compareTo(bill.getDynamicObjectCollection("billentry").get(1).getBigDecimal("deductiblerate")));
		// Material 42's master has no deductible rate, so the row's rate becomes zero.
		FarmProductsHelper.changeMaterial(model, BusinessDataServiceHelper.loadSingle(42L, "bd_materialinventoryinfo"), 1);
		assertEquals(0, ((BigDecimal) model.getValue("deductiblerate", 1)).signum());
	}

	@Test
	public void otherBillsAreNoFarmBillsAndLoseTheirFarmFields() {
		DynamicObject standard = bill("im_purinbill", 11L, "3");
		DynamicObject farmTypeOnOtherForm = BusinessDataServiceHelper.newDynamicObject("im_saloutbill");
		// The farm bill type on the sales-out form does not make it a farm bill; the form counts
		// as well.
		farmTypeOnOtherForm.set("billtype", 12L);
		assertFalse(FarmProductsHelper.isFarmBillType(standard));
		assertFalse(FarmProductsHelper.isFarmBillType(farmTypeOnOtherForm));
		ListShowParameter list = new ListShowParameter();
		FarmProductsHelper.materialSelect(new BillDataModel(standard), list);
		assertTrue(list.getListFilterParameter().getQFilters().isEmpty());
		FarmProductsHelper.clearFarmFields(new DynamicObject[] { standard });
		// clearFarmFields set intercostamt from 100 to zero.
		assertEquals(0, standard.getDynamicObjectCollection("billentry").get(0).getBigDecimal("intercostamt").signum());
	}
}
