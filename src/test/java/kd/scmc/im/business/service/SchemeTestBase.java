/*
 * Shared fixture for the scheme service tests. orgs() runs before each test to write the orgs, org
 * views, accounting relations, customer and supplier described below. bill(), types() and view()
 * then build a bill, set its first row's types and put it on a form. Because types() returns the
 * bill it changed, tests chain them as view(types(bill(...), ...)).
 */
package kd.scmc.im.business.service;

import org.junit.Before;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.BillDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.StoreTestBase;

/**
 * Inventory org 100 under company 200 and inventory org 101 under company 400 (administrative view "01"); company
 * 300 apart. Accounting orgs 200 and then 300 (the default) hold inventory org 100; 101 has none. Customer 500,
 * supplier 600.
 */
public abstract class SchemeTestBase extends StoreTestBase {
	@Before
	public void orgs() {
		org(200L, "C200", true);
		org(300L, "C300", true);
		org(400L, "C400", true);
		org(101L, "I101", false);
		orgView(200L, "01", 0L);
		orgView(300L, "01", 0L);
		orgView(400L, "01", 0L);
		orgView(ORG, "01", 200L);
		orgView(101L, "01", 400L);
		org(ORG, "I100", false);
		relation(200L, false);
		relation(300L, true);
		sql("insert into t_bd_customer (fid, fnumber) values (500, 'CU')");
		sql("insert into t_bd_supplier (fid, fnumber) values (600, 'SU')");
	}

	private static void relation(long accountingOrg, boolean isDefault) {
		// The row id reuses the accounting org's id, and fisdefault is the string 1 or 0.
		sql("insert into t_org_bizrelation (fid, forgid, ftoorgid, ffromviewtype, ftoviewtype, fisdefault) values (?,?,?,'10','05',?)", accountingOrg,
				accountingOrg, ORG, isDefault ? "1" : "0");
	}

	/** A bill of the entity with org 100, the given header values (name, value pairs) and one entry row. */
	protected static DynamicObject bill(String entity, Object... values) {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
		bill.set("org", ORG);
		// Values must come in name, value pairs, since an odd count makes values[i + 1] run past
		// the array. org is set first, so a pair naming org replaces 100.
		for (int i = 0; i < values.length; i += 2) {
			bill.set((String) values[i], values[i + 1]);
		}
		// Exactly one entry row is added; this is the row 0 that every test reads.
		bill.getDynamicObjectCollection("billentry").addNew();
		return bill;
	}

	/** The bill's first row with the owner, keeper, out-owner and out-keeper types. */
	protected static DynamicObject types(DynamicObject bill, String owner, String keeper, String outOwner, String outKeeper) {
		DynamicObject row = bill.getDynamicObjectCollection("billentry").get(0);
		row.set("ownertype", owner);
		row.set("keepertype", keeper);
		row.set("outownertype", outOwner);
		row.set("outkeepertype", outKeeper);
		return bill;
	}

	/** The bill on its form. */
	protected static FormView view(DynamicObject bill) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(bill.getDataEntityType().getName());
		return new FormView(new BillDataModel(bill), parameter);
	}
}
