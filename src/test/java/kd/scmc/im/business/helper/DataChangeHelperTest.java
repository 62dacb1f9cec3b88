/*
 * Checks that DataChangeHelper writes a value into a bill model and, during each write, sets the
 * triggerChangeEventLocal thread-local to the caller's flag. The test model records every setValue
 * call with the flag it sees, so the order and flag of each write can be asserted, and the
 * thread-local is read once more after the last call.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.BillDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataChangeHelperTest extends FormTestBase {

	@Test
	public void setsValuesByPkAndTellsTheModelWhetherToRaiseChangeEvents() {
		units();
		List<String> calls = new ArrayList<>();
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_otherinbill");
		bill.getDynamicObjectCollection("billentry").addNew();
		// The model plays the platform, which raises change events when the flag says so.
		BillDataModel model = new BillDataModel(bill) {
			@Override
			public void setValue(String key, Object value, int row, int parentRow) {
				calls.add(key + "=" + value + ":" + DataChangeHelper.triggerChangeEventLocal.get());
				super.setValue(key, value, row, parentRow);
			}
		};
		// A DynamicObject is passed, but the recorded value is its pk 2.
		DataChangeHelper.setValue(model, "unit", load("bd_measureunits", 2), 0, false);
		DataChangeHelper.setValue(model, "qty", dec("3"), 0, 0, true);
		DataChangeHelper.setValue(model, "ischargeoff", true, true);

		assertEquals(Arrays.asList("unit=2:false", "qty=3:true", "ischargeoff=true:true"), calls);
		assertEquals("box", ((DynamicObject) model.getValue("unit", 0)).getString("number"));
		// The thread-local is cleared after the call, so a later plain setValue on this thread
		// sees null.
		assertNull(DataChangeHelper.triggerChangeEventLocal.get());
	}
}
