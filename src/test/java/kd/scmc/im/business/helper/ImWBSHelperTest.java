/*
 * Checks ImWBSHelper on an other-in form view: enabling the WBS field, following a chosen WBS to
 * its project, clearing the WBS, filtering the WBS picker by project and looking up WBS by project
 * number. The view records enable and update calls keyed as field#row, so the asserts read them
 * back from it.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.scmc.im.business.pojo.ImWBSParam;

public class ImWBSHelperTest extends FormTestBase {

	@Test
	public void wbsFieldFollowsAndFiltersByProject() {
		sql("insert into t_bd_project (fid, fnumber, fname) values (1,'P1','Proj 1'),(2,'P2','Proj 2')");
		sql("insert into t_bd_wbs (fid, fnumber, fname, fprojectid) values (11,'W11','a',1),(12,'W12','b',1),(21,'W21','c',2)");
		FormView view = otherInForm(1, 1).addControl(new FieldEdit("projectname"));
		IDataModel model = view.getModel();

		// Only the existing wbs field is touched; nowbs adds no entry, and wbs on row 0 comes out
		// disabled.
		ImWBSHelper.setWBSEnableIfExist(model, view, "wbs", 0);
		ImWBSHelper.setWBSEnableIfExist(model, view, "nowbs", 0);
		assertEquals(1, view.enabled.size());
		assertEquals(Boolean.FALSE, view.enabled.get("wbs#0"));

		// WBS 21 belongs to project 2, so row 0's project becomes 2, and both project and the
		// added projectname control are refreshed.
		ImWBSHelper.changeWBSWithProject(load("bd_wbs", 21), 0, view, "project");
		assertEquals(2L, ((DynamicObject) model.getValue("project", 0)).getPkValue());
		assertEquals(Arrays.asList("project#0", "projectname#0"), view.updated);

		model.setValue("wbs", 21L, 0);
		ImWBSHelper.clearWBS(0, view, "wbs");
		assertNull(model.getValue("wbs", 0));

		model.setValue("project", 1L, 0);
		ListShowParameter list = new ListShowParameter();
		// With project 1 on the row, the filter keeps WBS 11 and 12 and drops 21, which belongs to
		// project 2.
		ImWBSHelper.beforeF7WBS(list, 0, model, "project");
		assertEquals(Arrays.asList(11L, 12L), InvBillHelperTest.ids("bd_wbs", list.getListFilterParameter().getFilter()));
	}

	@Test
	public void noWbsChangesNothingAndAnUnknownProjectGivesNoWbs() {
		FormView view = otherInForm(1, 1);
		// A null WBS makes no change and refreshes nothing.
		ImWBSHelper.changeWBSWithProject(null, 0, view, "project");
		assertTrue(view.updated.isEmpty());
		// An unknown project number comes back on the result with an empty WBS list.
		ImWBSParam param = ImWBSHelper.queryBdWbs("PX", null, true);
		assertEquals("PX", param.getProjectNumber());
		assertTrue(param.getImWBSList().isEmpty());
	}
}
