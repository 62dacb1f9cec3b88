/*
 * Base class for form-level tests, giving unit and material seed data, a shortcut to load one
 * record, and a ready other-in bill on a FormView. Tests call units() before loading those
 * records. otherInForm hands back a view whose recorded messages and enable states the tests
 * inspect.
 */
package kd.scmc.im.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.BillDataModel;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.StoreTestBase;

/** Units pcs (1, precision 0, half up), box (2, precision 2, round up), kg (3, precision 3, round down); material 31 (inventory info 41) with base unit pcs and 1 box = 12 pcs. */
public abstract class FormTestBase extends StoreTestBase {
	protected void units() {
		sql("insert into t_bd_measureunits (fid, fnumber, fprecision, fprecisionaccount) values (1,'pcs',0,'1'),(2,'box',2,'3'),(3,'kg',3,'2')");
		sql("insert into t_bd_material (fid, fnumber, fbaseunitid, fauxptyunitid) values (31,'M31',1,2)");
		sql("insert into t_bd_materialinvinfo (fid, fmasteridid) values (41,31)");
		// Unit 2 converts to unit 1 with numerator 12 and denominator 1, which gives 1 box = 12
		// pcs.
		sql("insert into t_bd_multimeasureunit (fid, fmaterialidid, fmeasureunitidid, fdesmuidid, fnumerator, fdenominator) values (51,31,2,1,12,1)");
	}

	/**
	 * The order is entity then id, the reverse of loadSingle.
	 */
	protected static DynamicObject load(String entity, long id) {
		return BusinessDataServiceHelper.loadSingle(id, entity);
	}

	/** A new other-in bill on a form, with entry rows of material 41 in the given unit (base unit pcs). */
	protected static FormView otherInForm(int rows, long unit) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_otherinbill");
		// Zero rows gives a bill with an empty entry collection.
		for (int i = 0; i < rows; i++) {
			DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
			row.set("material", 41L);
			row.set("unit", unit);
			row.set("baseunit", 1L);
		}
		return new FormView(new BillDataModel(bill));
	}

	protected static BigDecimal dec(String value) {
		return new BigDecimal(value);
	}
}
