/*
 * Checks the list filters ImBillEditHelper puts on warehouse, location and department pickers, and
 * the enable state it sets on location cells. Each test starts from a new other-in form with two
 * rows, and the helper is bound to that form's view. ids() runs a list's filter against an entity
 * to get the ids it lets through. With no org or warehouse set, pickers are cancelled and prompts
 * are recorded on the view.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;

public class ImBillEditHelperTest extends WarehouseSetupTestBase {

	private final FormView view = FormTestBase.otherInForm(2, 1);
	private final IDataModel model = view.getModel();
	private final ImBillEditHelper helper = new ImBillEditHelper(view);

	/**
	 * Builds the event for the named billentry field of the other-in form.
	 */
	private static BeforeF7SelectEvent f7(String field) {
		return new BeforeF7SelectEvent(kd.bos.entity.EntityMetadataCache.getDataEntityType("im_otherinbill").getAllEntities()
				.get("billentry").getProperty(field));
	}

	/** The rows of the entity the list filter lets through. */
	private static TreeSet<Object> ids(String entity, ListShowParameter list) {
		// Wraps the ids in a TreeSet so the comparison ignores order.
		return new TreeSet<>(InvBillHelperTest.ids(entity, list.getListFilterParameter().getFilter()));
	}

	@Test
	public void warehouseAndLocationListsFollowTheOrgAndWarehouse() {
		// Only warehouse 7 gets locations, 71 and 72; location 73 belongs to none.
		warehouse(7, "W7", 71, 72);
		warehouse(8, "W8");
		warehouse(9, "W9");
		sql("insert into t_bd_location (fid, fnumber) values (71,'L71'),(72,'L72'),(73,'L73')");
		sql("update t_bd_warehouse set fisopenlocation = '1' where fid = 7");
		org(ORG, "O100", true);
		setup(ORG, 7, "B", "1", "1", null);
		setup(ORG, 8, "B", "1", "1", null);
		// Warehouse 9 is set up under another org, so it is left out of the list for ORG.
		setup(ORG + 1, 9, "B", "1", "1", null);
		model.setValue("org", ORG);
		// The warehouse is set on row 1 only; row 0 stays empty.
		model.setValue("warehouse", 7L, 1);

		ListShowParameter warehouses = new ListShowParameter();
		helper.warehouseSelect(f7("warehouse"), warehouses, model);
		assertEquals(new TreeSet<>(Arrays.asList(7L, 8L)), ids("bd_warehouse", warehouses));
		ListShowParameter locations = new ListShowParameter();
		helper.locationSelect(f7("location"), locations, model, 1, "warehouse");
		// The list follows row 1's warehouse, so 73 is excluded.
		assertEquals(new TreeSet<>(Arrays.asList(71L, 72L)), ids("bd_location", locations));

		helper.updateEnableLocation("location", (kd.bos.dataentity.entity.DynamicObject) model.getValue("warehouse", 1), 1);
		helper.updateEnableLocation("location", null, 0);
		// Enable states are keyed as field#row: row 1 has warehouse 7 with locations open, row 0
		// has no warehouse.
		assertEquals(Boolean.TRUE, view.enabled.get("location#1"));
		assertEquals(Boolean.FALSE, view.enabled.get("location#0"));
	}

	@Test
	public void listsNeedAnOrgAndAWarehouseFirst() {
		BeforeF7SelectEvent noOrg = f7("warehouse");
		helper.warehouseSelect(noOrg, new ListShowParameter(), model);
		BeforeF7SelectEvent noWarehouse = f7("location");
		ListShowParameter locations = new ListShowParameter();
		helper.locationSelect(noWarehouse, locations, model, 0, "warehouse");
		assertTrue(noOrg.isCancel() && noWarehouse.isCancel());
		// A cancelled picker gets no filter; each cancellation recorded one message.
		assertNull(locations.getListFilterParameter().getFilter());
		assertEquals(2, view.shown.size());

		assertFalse(ImBillEditHelper.isMainOrgByF7(view, model, "warehouse"));
		assertTrue(ImBillEditHelper.isMainOrgByF7(view, model, "org"));
		// After these calls, the third recorded message is the prompt to choose org.
		assertEquals("请选择org。", view.shown.get(2).msg);
	}

	@Test
	public void departmentListHoldsRelatedOrgsTheOrgItselfAndTheOperatorsDepartments() {
		sql("insert into t_org_org (fid, fnumber, ffisadministrative) values (?,'O100','1'),(201,'D201','1'),(202,'D202','1'),(203,'D203','1'),(204,'D204','1')", ORG);
		// ORG relates to 201 by R1 and to 202 by R2; the relation parameters below ask for R1
		// only.
		sql("insert into t_org_bizrelation (fid, forgid, ftoorgid, ftypenumber, ffromviewtype, ftoviewtype) values (1,?,201,'R1','10','15'),"
				+ "(2,?,202,'R2','10','15')", ORG, ORG);
		sql("insert into t_sec_user (fid, fnumber) values (5,'U5')");
		sql("insert into t_sec_userposition (fentryid, fid, fdptid) values (1,5,203)");
		sql("insert into t_bd_operator (fid, foperatorid) values (6,5)");
		// Operator 6 belongs to user 5, whose department is 203.
		model.setValue("operator", 6L);
		ListShowParameter depts = new ListShowParameter();
		Map<String, Object> relation = new HashMap<>();
		relation.put("orgnumber", "org");
		relation.put("orgpkid", ORG);
		relation.put("number", "R1");
		relation.put("directtype", "10");
		relation.put("fromtype", "10");
		relation.put("totype", "15");
		depts.getCustomParams().put("orgRelation", relation);

		ImBillEditHelper.beforeDept(depts, model.getDataEntity(), "dept");
		// The list holds ORG itself, 201 through R1 and 203 from the operator; 202 and 204 are
		// left out.
		assertEquals(new TreeSet<>(Arrays.asList(ORG, 201L, 203L)), ids("bos_org", depts));
		// The orgRelation parameter is removed once it has been used.
		assertFalse(depts.getCustomParams().containsKey("orgRelation"));

		sql("insert into t_im_invdbparam (fid, fkey, fvalue) values (1,'DeptSelect','true')");
		ListShowParameter free = new ListShowParameter();
		free.getCustomParams().put("orgRelation", relation);
		ImBillEditHelper.beforeDept(free, model.getDataEntity(), "dept");
		// With DeptSelect set to true, no filter is applied at all.
		assertNull(free.getListFilterParameter().getFilter());
	}
}
