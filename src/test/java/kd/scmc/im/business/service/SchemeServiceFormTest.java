/*
 * Checks how scheme services shape the F7 selection lists and the enabled state of row 0's owner
 * and keeper cells. f7() wraps a fresh ListShowParameter and filter() reads back the list filter
 * the service leaves on it. FormView records shown messages in shown and cell states in enabled,
 * keyed field#row.
 */
package kd.scmc.im.business.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.FormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scmc.im.business.helper.InvSchemeHelper;

public class SchemeServiceFormTest extends SchemeTestBase {
	private static BeforeF7SelectEvent f7() {
		return new BeforeF7SelectEvent(null, new ListShowParameter());
	}

	private static QFilter filter(BeforeF7SelectEvent e) {
		return ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getFilter();
	}

	@Test
	public void ownerListsOfferTheOrgsOwnersAndKeeperListsTheOrg() {
		sql("insert into t_bd_biztype (fid, fnumber, fdomain) values (9, 'VMI', '6')");
		FormView view = view(types(bill("im_saloutbill", "biztype", 9L), "bos_org", "bos_org", "bd_supplier", "bos_org"));
		InvSchemeService service = InvSchemeServiceFactory.getService(view);
		BeforeF7SelectEvent owner = f7();
		service.setOwnerF7Select(owner, 0);
		// 200 appears twice, so the owner list is gathered without removing duplicates.
		assertEquals("id in [200, 300, 200]", filter(owner).getProperty() + " " + filter(owner).getCP() + " " + filter(owner).getValue());
		assertEquals("10", owner.getFormShowParameter().getCustomParams().get("orgFuncId"));
		BeforeF7SelectEvent keeper = f7();
		service.setKeeperF7Select(keeper, 0);
		// The keeper list is narrowed to the bill's org 100.
		assertEquals(100L, filter(keeper).getValue());
		BeforeF7SelectEvent outOwner = f7();
		service.setOutOwnerF7Select(outOwner, 0);
		// With a supplier out-owner on this bill, the list is filtered on enablevmi.
		assertEquals("enablevmi", filter(outOwner).getProperty());
		// purchase-in: the same lists
		InvSchemeService purIn = InvSchemeServiceFactory.getService(view(types(bill("im_purinbill"), "bos_org", "bos_org", "", "bd_supplier")));
		BeforeF7SelectEvent purOwner = f7();
		purIn.setOwnerF7Select(purOwner, 0);
		assertEquals(Arrays.asList(200L, 300L, 200L), filter(purOwner).getValue());
		BeforeF7SelectEvent purOutKeeper = f7();
		purIn.setOutKeeperF7Select(purOutKeeper, 0);
		// A supplier out-keeper on purchase-in gets no filter at all, and the list still opens.
		assertNull(filter(purOutKeeper));
		assertFalse(purOutKeeper.isCancel());
	}

	@Test
	public void aBillWithoutOrgCancelsTheListWithATip() {
		for (String entity : new String[] { "im_saloutbill", "im_invinspectbill", "im_otherinbill" }) {
			DynamicObject bill = types(bill(entity), "bos_org", "bd_supplier", "bd_customer", "bd_supplier");
			// This clears the org 100 that bill() set, which is what makes each service cancel the
			// list.
			bill.set("org", null);
			FormView view = view(bill);
			BeforeF7SelectEvent e = f7();
			InvSchemeServiceFactory.getService(view).setOwnerF7Select(e, 0);
			assertTrue(entity, e.isCancel());
			// The tip is the first shown message, and only its kind and text are compared.
			assertEquals("tip:请先选择库存组织。", view.shown.get(0).kind + ":" + view.shown.get(0).msg);
		}
	}

	@Test
	public void cellsAreEnabledByTheirTypesByRowIndexAndByRowEntity() {
		FormView sale = view(types(bill("im_saloutbill"), "bos_org", "bos_org", "", "bd_customer"));
		// Keeper is disabled although its type is bos_org like the enabled owner, and the empty
		// out-owner type disables that cell.
		InvSchemeHelper.setEntrySchemeEnable(null, sale, 0);
		Map<String, Boolean> expected = new HashMap<>();
		expected.put("owner#0", true);
		expected.put("keeper#0", false);
		expected.put("outowner#0", false);
		expected.put("outkeeper#0", true);
		assertEquals(expected, sale.enabled);
		// transfer-out: the in-owner cell is left alone, the out-owner is editable once typed
		DynamicObject trans = types(bill("im_transoutbill"), "bos_org", "bd_supplier", "bos_org", "bos_org");
		FormView transView = view(trans);
		InvSchemeService service = InvSchemeServiceFactory.getService(transView);
		// The RowDataEntity overload takes the row object and its index 0 in place of a view.
		InvSchemeHelper.setEntrySchemeEnable(service, "im_transoutbill", new RowDataEntity(0, trans.getDynamicObjectCollection("billentry").get(0)));
		expected.clear();
		expected.put("keeper#0", true);
		expected.put("outowner#0", true);
		expected.put("outkeeper#0", false);
		// There is no owner#0 key, so a cell the helper leaves alone is absent from the map rather
		// than false.
		assertEquals(expected, transView.enabled);
		FormView manuIn = view(types(bill("im_mdc_mftmanuinbill"), "", "bos_org", "bos_org", ""));
		// The in and out helpers together set all four cells. Only the out-owner typed bos_org
		// comes out enabled, while the keeper typed bos_org does not.
		InvSchemeHelper.setEntrySchemeInEnable(InvSchemeServiceFactory.getService(manuIn), 0);
		InvSchemeHelper.setEntrySchemeOutEnable(InvSchemeServiceFactory.getService(manuIn), 0);
		expected.clear();
		expected.put("owner#0", false);
		expected.put("keeper#0", false);
		expected.put("outowner#0", true);
		expected.put("outkeeper#0", false);
		assertEquals(expected, manuIn.enabled);
	}
}
