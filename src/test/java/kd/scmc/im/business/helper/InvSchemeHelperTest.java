/*
 * Tests InvSchemeHelper against two sales-out inventory schemes that are seeded before every test.
 * The checks cover looking schemes up by bill entity and business type, reading inventory-type
 * defaults and owner maps, writing scheme values into a bill's first entry row, and enabling,
 * showing or requiring form fields by scheme. The @Before method inserts the referenced base data
 * by SQL first, then builds the schemes through scheme() and invType(). Tests read the schemes
 * back through the helper and feed one into a FormView. That view carries the bill the base class
 * builds.
 */
package kd.scmc.im.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.field.FieldEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.business.service.SchemeTestBase;
import kd.scmc.im.consts.InvschemeConsts;

public class InvSchemeHelperTest extends SchemeTestBase {
	/**
	 * Matches fid 10 inserted into t_bd_biztype below, and every scheme's business-type row points
	 * at it; the tests use 0L when they need a business type that matches nothing.
	 */
	private static final long BIZTYPE = 10L;

	/** Sales-out schemes S1 (manual add, not default) and S2 (default for the business type, no manual add). */
	@Before
	public void schemes() {
		// The business type, inventory types and status must exist before the scheme rows
		// reference them.
		sql("insert into t_bd_biztype (fid, fnumber) values (10, 'B10')");
		sql("insert into t_bd_invtype (fid, fnumber) values (21, 'T1'), (22, 'T2')");
		sql("insert into t_bd_invstatus (fid, fnumber) values (31, 'ST1')");
		scheme(1L, "S1", false, true);
		DynamicObject s2 = scheme(2L, "S2", true, false);
		invType(s2, 21L, false, "bd_customer");
		invType(s2, 22L, true, "bos_org");
		s2.getDynamicObjectCollection("invstatusentry").addNew().set("invstatus", 31L);
		// S2 was already saved inside scheme(); this second save stores the inventory-type and
		// status rows added after that.
		SaveServiceHelper.save(new DynamicObject[] { s2 });
	}

	/**
	 * Builds an enabled sales-out scheme with isinupdate true and one bitypeentry row for BIZTYPE,
	 * whose default and manual-add flags come from isDefault and manual. It saves at once and
	 * returns the object, so a caller may add rows and save again.
	 */
	private static DynamicObject scheme(long id, String number, boolean isDefault, boolean manual) {
		DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("im_invscheme");
		scheme.set("id", id);
		scheme.set("number", number);
		scheme.set("billform", "im_saloutbill");
		scheme.set("enable", "1");
		scheme.set("isinupdate", true);
		DynamicObject row = scheme.getDynamicObjectCollection("bitypeentry").addNew();
		row.set("biztype", BIZTYPE);
		row.set("biztypeisdefault", isDefault);
		row.set("allowmanualadd", manual);
		SaveServiceHelper.save(new DynamicObject[] { scheme });
		return scheme;
	}

	/**
	 * Adds an invtypeentry row without saving it. The keeper type is always bos_org, while the
	 * owner type varies so that getInvTypeMap can be checked per type.
	 */
	private static void invType(DynamicObject scheme, long invType, boolean isDefault, String ownerType) {
		DynamicObject row = scheme.getDynamicObjectCollection("invtypeentry").addNew();
		row.set("invtype", invType);
		row.set("invtypeisdefault", isDefault);
		row.set("ownertype1", ownerType);
		row.set("keepertype1", "bos_org");
	}

	@Test
	public void schemeFoundWrittenToRowsAndOwnersDefaulted() {
		// S1 allows manual add and S2 does not, so the plain lookup yields S1 while the
		// NotAllowManualAdd lookup yields S2 for the same entity and business type.
		assertEquals("S1", InvSchemeHelper.getInvSchemeByEntityAndBizType("im_saloutbill", BIZTYPE).getString("number"));
		DynamicObject scheme = InvSchemeHelper.getInvSchemeByEntityAndBizTypeNotAllowManualAdd("im_saloutbill", BIZTYPE);
		assertEquals("S2", scheme.getString("number"));
		assertEquals(2, InvSchemeHelper.getInvSchemeByEntityID("im_saloutbill").size());
		// Only type 22 is flagged default, so getInvtypes returns [22] and not both types.
		assertEquals(Arrays.asList(22L), InvSchemeHelper.getInvtypes(scheme));
		// For type 21 the map value pairs that row's owner type, bd_customer, with its keeper
		// type, bos_org.
		assertEquals(Arrays.asList("bd_customer", "bos_org"), InvSchemeHelper.getInvTypeMap(scheme).get(21L));
		// The lookup goes by the inventory type's number: T1 resolves to the entry whose
		// invtype_id is 21.
		assertEquals(21L, InvSchemeHelper.getInvTypeEntryByInvType(scheme, "invtype", "T1", "invtypeentry", "invtypeisdefault").get("invtype_id"));
		// No out inventory type is set anywhere on S2, so there is no default out type.
		assertNull(InvSchemeHelper.getDefaltOutInvtype(scheme));

		FormView view = view(bill("im_saloutbill", "bizorg", 400L, "invscheme", scheme));
		// The scheme values are written into row 0 first, so the owner and keeper defaulting that
		// follows works on the row the scheme filled.
		InvSchemeHelper.initEntrysValue(view, scheme, 0);
		InvSchemeHelper.setDefalutOwnerAndKeeeper(null, view, 0);
		DynamicObject row = view.getModel().getEntryRowEntity("billentry", 0);
		// out fields are cleared as the scheme does not update out; a sales-out owner follows the (empty) out-owner
		assertEquals(Arrays.asList("bos_org", "bos_org", 22L, 31L, null, 100L, null, null), Arrays.asList(row.get("ownertype"), row.get("keepertype"),
				row.get("invtype_id"), row.get("invstatus_id"), row.get("owner"), row.get("keeper_id"), row.get("outownertype"), row.get("outowner")));
	}

	@Test
	public void fieldsShownRequiredAndSpecialControlsByScheme() {
		// An ordinary sales-out bill with no scheme; only the update flags passed below decide the
		// field states.
		FormView view = view(bill("im_saloutbill"));
		// Both FieldEdit controls must be on the view so that their must-input flags can be read
		// back.
		view.addControl(new FieldEdit("owner")).addControl(new FieldEdit("outowner"));
		// Stock in is updated and stock out is not. So invtype is shown and owner becomes
		// required, while outinvtype is hidden and outowner stays optional.
		InvSchemeHelper.setViewByUpdate(view, true, false);
		assertTrue(view.visible.get("invtype") && ((FieldEdit) view.getControl("owner")).isMustInput());
		assertFalse(view.visible.get("outinvtype") || ((FieldEdit) view.getControl("outowner")).isMustInput());
		DynamicObject entrust = BusinessDataServiceHelper.newDynamicObject("im_invscheme");
		// setSpecialEnable keys on the scheme id. The entrusted sales-out id locks adding rows,
		// changing the scheme and the tax flag.
		entrust.set("id", InvschemeConsts.INVSCHEM_ENTRUST_SALEOUT);
		InvSchemeHelper.setSpecialEnable(view, entrust);
		assertEquals(Arrays.asList(false, false, false), Arrays.asList(view.enabled.get("addrow"), view.enabled.get("invscheme"), view.enabled.get("istax")));
		// An ordinary scheme on the same view turns addrow back on and enables the entry grid, so
		// this call also undoes the earlier locks.
		InvSchemeHelper.setSpecialEnable(view, BusinessDataServiceHelper.loadSingle(1L, "im_invscheme"));
		assertEquals(Arrays.asList(true, true), Arrays.asList(view.enabled.get("addrow"), view.enabled.get("billentry")));
	}

	@Test
	public void noBusinessTypeOrNoSchemeChangesNothing() {
		// Business type 0 matches no scheme row, and the purchase-in entity has no scheme, so both
		// lookups give null.
		assertNull(InvSchemeHelper.getInvSchemeByEntityAndBizType("im_saloutbill", 0L));
		assertNull(InvSchemeHelper.getInvSchemeByEntityAndBizType("im_purinbill", BIZTYPE));
		FormView view = view(types(bill("im_saloutbill"), "bos_org", "", "", ""));
		InvSchemeHelper.initEntrysValue(view, null, 0);
		InvSchemeHelper.setSpecialEnable(view, null);
		InvSchemeHelper.setDefaultInOwnerAndKeeper(null, view, 0);
		// With a null scheme the owner type the bill came in with stays bos_org.
		assertEquals("bos_org", view.getModel().getValue("ownertype", 0));
		// No enable state was set by any call, because setSpecialEnable with null does nothing to
		// the view.
		assertEquals(Collections.emptyMap(), view.enabled);
	}
}
