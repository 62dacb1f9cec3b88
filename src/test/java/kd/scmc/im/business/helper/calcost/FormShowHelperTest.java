/*
 * Tests FormShowHelper, which opens child forms for a form plugin and writes their close-callback
 * results back into the data model. Each test builds an im_priceconf bill with two entry rows,
 * wraps it in a FormView and attaches the shared plugin. It then reads the last FormShowParameter
 * the view recorded to see which form, open style, custom params and callback action were
 * requested. The entry-level callbacks write to the row given to the earlier show call, so a show
 * call must come before its close callback.
 */
package kd.scmc.im.business.helper.calcost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.BillDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.business.StoreTestBase;

public class FormShowHelperTest extends StoreTestBase {

	/**
	 * An empty anonymous plugin is enough, but setView must run before any show call, since
	 * priceConf is what attaches the view.
	 */
	private final AbstractFormPlugin plugin = new AbstractFormPlugin() {
	};

	/** A price config on its form, with two entry rows. */
	private FormView priceConf() {
		DynamicObject conf = BusinessDataServiceHelper.newDynamicObject("im_priceconf");
		conf.getDynamicObjectCollection("entryentity").addNew();
		conf.getDynamicObjectCollection("entryentity").addNew();
		FormView view = new FormView(new BillDataModel(conf));
		plugin.setView(view);
		return view;
	}

	/**
	 * Shown forms are recorded in order, so the last one belongs to the most recent show call.
	 */
	private static FormShowParameter last(FormView view) {
		return view.formsShown.get(view.formsShown.size() - 1);
	}

	@Test
	public void picksAnEntryOrFieldFromTheEntityTree() {
		FormView view = priceConf();
		IDataModel model = view.getModel();
		// The predicate accepts every field, so the tree sent as jsontree must at least contain
		// the billentry entry of the other-in bill.
		FormShowHelper.showEntrySelectForm(plugin, "im_otherinbill", field -> true, "entry");
		assertEquals("sbs_colstree_select", last(view).getFormId());
		assertSame(ShowType.Modal, last(view).getOpenStyle().getShowType());
		assertEquals("entry", last(view).getCloseCallBack().getActionId());
		assertTrue(last(view).getCustomParams().get("jsontree").toString().contains("\"billentry\""));

		// Row 1 is the row being edited. The predicate keeps decimal fields only, so unit drops
		// out, and billentry.price, named in the second list, drops out as well; qty and amount
		// remain.
		FormShowHelper.showColsTreeForm(plugin, "im_otherinbill", 1, field -> field instanceof DecimalProp,
				Arrays.asList("billentry.qty"), Arrays.asList("billentry.price"), "cols");
		String tree = last(view).getCustomParams().get("jsontree").toString();
		assertTrue(tree.contains("billentry.qty") && tree.contains("billentry.amount") && !tree.contains("billentry.price")
				&& !tree.contains("billentry.unit"));
		// The picked field lands in row 1, the row given to showColsTreeForm, while row 0 stays an
		// empty string. The header callback writes to a plain field with no row.
		FormShowHelper.closeCallSetEntryField(model, view.getPageCache(), "[{\"id\":\"billentry.qty\",\"text\":\"qty\"}]", "entryfield",
				"entryfieldkey");
		FormShowHelper.closeCallSetField(model, "[{\"id\":\"billno\",\"text\":\"billno\"}]", "field", "fieldkey");
		assertEquals("billentry.qty", model.getValue("entryfieldkey", 1));
		assertEquals("", model.getValue("entryfieldkey", 0));
		assertEquals("billno", model.getValue("fieldkey"));
	}

	@Test
	public void operationsComboOffersThePriceBoundOperations() {
		// Registers entity 3 under the number im_otherinbill, so that choosing 3 in the entity
		// field can be resolved to that bill.
		sql("insert into t_meta_entityobject (fid, fnumber) values (3,'im_otherinbill')");
		ComboEdit combo = new ComboEdit("operation");
		FormView view = priceConf().addControl(combo);
		FormShowHelper.setOperationItems(view.getModel(), view, "entity", "operation");
		// With no entity chosen the combo is left untouched and its items stay null.
		assertNull(combo.getComboItems());
		view.getModel().setValue("entity", 3L);
		FormShowHelper.setOperationItems(view.getModel(), view, "entity", "operation");
		// Exactly one operation is offered: value pricequery, caption 取价.
		assertEquals(1, combo.getComboItems().size());
		assertEquals("pricequery", combo.getComboItems().get(0).getValue());
		assertEquals("取价", combo.getComboItems().get(0).getCaption().getLocaleValue());
	}

	@Test
	public void formulaFilterAndApplyOrgDialogs() {
		FormView view = priceConf();
		IDataModel model = view.getModel();
		// The formula dialog for row 1 gets the bill's fields as treenodes. Its callback writes
		// the expression and its translated text into row 1's formula and description fields.
		FormShowHelper.showEntryFormulaForm(plugin, 1, "im_otherinbill", "{}", "formula");
		assertEquals("botp_formula", last(view).getFormId());
		assertTrue(last(view).getCustomParams().get("treenodes").toString().contains("billentry.qty"));
		FormShowHelper.closeCallSetEntryFormula(model, view.getPageCache(), "{\"expression\":\"qty > 1\",\"exprTran\":\"数量 > 1\"}",
				"formuladesc", "formulajson", "formula");
		assertEquals("qty > 1", model.getValue("formula", 1));
		assertEquals("数量 > 1", model.getValue("formuladesc", 1));

		// The filter dialog is opened with one custom plugin, and needflexfield is passed as the
		// string "false", not a boolean.
		FormShowHelper.showFilterForm(plugin, model, "im_otherinbill", "filterjson", "filter");
		assertEquals(Collections.singletonList("kd.scmc.im.formplugin.tpl.FieldHandlePlugin"), last(view).getCustPlugins());
		assertEquals("false", last(view).getCustomParams().get("needflexfield"));
		// The condition row becomes billno = 'A', and the separate expression is joined after it
		// with and, in parentheses, giving billno = 'A' and (qty > 1).
		FormShowHelper.closeCallSetFilter(model, view.getPageCache(), "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"billno\","
				+ "\"compareType\":\"=\",\"value\":\"A\"}]},\"expression\":\"qty > 1\"}", "filterdesc", "filterjson", "filterformula");
		assertEquals("billno = 'A' and (qty > 1)", model.getValue("filterformula"));

		// The apply-org dialog carries the config id as confid, still a Long.
		FormShowHelper.showApplyOrgForm(view, 9L);
		assertEquals("im_applyorg", last(view).getFormId());
		assertEquals(9L, last(view).getCustomParams().get("confid"));
	}

	/**
	 * Without a prior showColsTreeForm call, the entry-field callback throws NumberFormatException
	 * instead of writing to any row.
	 */
	@Test(expected = NumberFormatException.class)
	public void anEntryFieldWithoutAnOpenedTreeIsRejected() {
		FormView view = priceConf();
		FormShowHelper.closeCallSetEntryField(view.getModel(), view.getPageCache(), "[{\"id\":\"a\",\"text\":\"a\"}]", "entryfield",
				"entryfieldkey");
	}
}
