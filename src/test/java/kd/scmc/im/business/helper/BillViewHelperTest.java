/*
 * Checks BillViewHelper against an other-inbound form. It refreshes only the fields and controls
 * the view actually has, recording them in view.updated as "field" or "field#row". It reads the
 * selected entry rows from the client proxy. It enables price or amount according to the
 * input-amount flag and the present flag of a row.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.FormView;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;

public class BillViewHelperTest extends FormTestBase {

	@Test
	public void refreshesOnlyControlsAndFieldsThatExist() {
		EntryGrid grid = new EntryGrid("billentry");
		// Only these four controls exist. amount has no control and org is not an entry field.
		FormView view = otherInForm(2, 1).addControl(grid).addControl(new FieldEdit("qty")).addControl(new FieldEdit("price"))
				.addControl(new FieldEdit("org"));
		// "nosuch" has no control, so only "qty" is refreshed.
		BillViewHelper.updateView(view, "qty", "nosuch");
		// The row refresh covers the entry fields on that row that have controls: qty#1 and
		// price#1.
		BillViewHelper.updateViewRow(view, 1, "billentry");
		BillViewHelper.updateViewField(view, 0, "billentry", "qty", "amount", "org");
		assertEquals(new TreeSet<>(Arrays.asList("qty", "qty#1", "price#1", "qty#0")), new TreeSet<>(view.updated));
		// The size check catches duplicates, which the TreeSet comparison would hide.
		assertEquals(4, view.updated.size());

		view.updated.clear();
		// With cell updates stopped on the grid, the same row refresh does nothing.
		grid.setStopUpdateCell(true);
		BillViewHelper.updateViewRow(view, 1, "billentry");
		assertTrue(view.updated.isEmpty());
	}

	@Test
	public void selectedRowsComeFromTheClient() {
		FormView view = otherInForm(3, 1);
		view.getService(IClientViewProxy.class).getEntryState("billentry").setSelectedRows(new int[] {0, 2});
		assertArrayEquals(new int[] {0, 2}, BillViewHelper.getCurrentRowIndexs(view, "billentry"));
		// A null view gives an empty array rather than null.
		assertArrayEquals(new int[0], BillViewHelper.getCurrentRowIndexs(null, "billentry"));
	}

	@Test
	public void inputAmountDecidesWhetherPriceOrAmountIsEdited() {
		FormView view = otherInForm(2, 1);
		// Input-amount mode is set for the whole bill, and row 1 is marked as present.
		view.getModel().setValue("inputamount", true);
		view.getModel().setValue("ispresent", true, 1);
		for (int i = 0; i < 2; i++) {
			BillViewHelper.initPriceEnable(new RowDataEntity(i, view.getModel().getEntryRowEntity("billentry", i)), view);
		}
		// In input-amount mode, row 0 edits the amount and not the price.
		assertEquals(Boolean.FALSE, view.enabled.get("price#0"));
		assertEquals(Boolean.TRUE, view.enabled.get("amount#0"));
		// The present row has neither price nor amount enabled.
		assertEquals(Boolean.FALSE, view.enabled.get("price#1"));
		assertEquals(Boolean.FALSE, view.enabled.get("amount#1"));
	}
}
