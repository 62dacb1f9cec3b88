/*
 * Checks BillAssginCfgHelper, which fills entry fields from assignment-config rows when a trigger
 * field changes. It uses an other-inbound form and a page-cache counter measured against a
 * configured trigger limit. The first call changes nothing, and the second fills the row,
 * refreshes the entry grid and shows a message.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormView;

public class BillAssginCfgHelperTest extends FormTestBase {

	private static long unit(FormView view, int row) {
		// The unit field holds a DynamicObject, and its primary key is read as a Long.
		return (Long) ((DynamicObject) view.getModel().getValue("unit", row)).getPkValue();
	}

	@Test
	public void assignsConfiguredValuesUpToTheLimit() {
		units();
		// Both configs fire when material becomes 41. One sets unit to 2 and the other sets qty to
		// 7.5.
		sql("insert into t_msbd_assigncfg (fid, fentity, ftriggerfield, fcondvalue, ftargetfield, ftargetvalue) values "
				+ "(1,'im_otherinbill','material','41','unit','2'),(2,'im_otherinbill','material','41','qty','7.5')");
		// The trigger limit is 2, the same value the page-cache counter holds below.
		sql("insert into t_im_invdbparam (fid, fkey, fvalue) values (1,'assigncfgTriggerLim','2')");
		FormView view = otherInForm(2, 1);
		view.getModel().setValue("material", null, 1);
		view.getPageCache().put("assignCfgCount", "2");
		// The change reports row 0 set to material 41.
		PropertyChangedArgs change = new PropertyChangedArgs(new ChangeData(0, 41L));

		// With 3 as the last argument, row 0 keeps unit 1 and the view is not refreshed.
		BillAssginCfgHelper.assginCfgWithPropertyChange(view, change, "material", 3);
		assertEquals(1L, unit(view, 0));
		assertTrue(view.updated.isEmpty());

		BillAssginCfgHelper.assginCfgWithPropertyChange(view, change, "material", -1);
		// With -1, row 0 gets the configured unit and quantity, while row 1 keeps unit 1.
		assertEquals(2L, unit(view, 0));
		assertEquals(dec("7.5"), view.getModel().getValue("qty", 0));
		assertEquals(1L, unit(view, 1));
		assertEquals("billentry", view.updated.get(0));
		// The message shown includes the limit, 2.
		assertTrue(view.shown.get(0).msg.contains("2"));
	}
}
