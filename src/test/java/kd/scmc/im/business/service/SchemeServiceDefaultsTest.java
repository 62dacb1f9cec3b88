/*
 * Checks the defaults that scheme services give row 0 of a bill for owner, keeper, out-owner and
 * out-keeper, over the orgs and relations of SchemeTestBase. defaults() asks for all four with the
 * type strings passed, while types() sets the row's own types. The results depend on both: some
 * defaults follow the passed type and others the row's.
 */
package kd.scmc.im.business.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.scmc.im.business.helper.InvSchemeHelper;

public class SchemeServiceDefaultsTest extends SchemeTestBase {
	private static List<Object> defaults(InvSchemeService service, String owner, String keeper, String outOwner, String outKeeper) {
		return Arrays.asList(service.getDefalutOwner(owner, 0), service.getDefalutKeeper(keeper, 0), service.getDefalutOutOwner(outOwner, 0),
				service.getDefalutOutKeeper(outKeeper, 0));
	}

	@Test
	public void salesOutRowGetsTheDelegatedOwnerOnItsForm() {
		// business org 400's company is not among org 100's accounting orgs (200, 300), so the default one (300) owns
		FormView view = view(types(bill("im_saloutbill", "bizorg", 400L, "customer", 500L), "bos_org", "bd_customer", "bos_org", "bos_org"));
		// No service is passed, so the helper works from the view alone and fills all four cells
		// of row 0.
		InvSchemeHelper.setDefalutOwnerAndKeeeper(null, view, 0);
		// the customer keeper reads back through the model as the customer
		assertEquals("CU", ((DynamicObject) view.getModel().getValue("keeper", 0)).getString("number"));
		DynamicObject row = view.getModel().getEntryRowEntity("billentry", 0);
		assertEquals(Arrays.asList(300L, 500L, 300L, 100L), Arrays.asList(row.get("owner_id"), row.get("keeper_id"), row.get("outowner_id"),
				row.get("outkeeper_id")));
		InvSchemeService service = InvSchemeServiceFactory.getService(view);
		// the out-owner follows the row's own out-owner type
		assertEquals(Arrays.asList(500L, 500L, 300L, 500L), defaults(service, "bd_customer", "bd_customer", "bos_org", "bd_customer"));
	}

	@Test
	public void transferRowsTakeTheOwnersOfTheirInAndOutOrgs() {
		// org 100's first accounting org is 200; 101 has none, so its company 400 owns
		DynamicObject out = types(bill("im_transoutbill", "inorg", 101L, "transit", "A"), "bos_org", "bos_org", "bos_org", "bos_org");
		// Both keepers come back as the bill's org 100 although empty keeper types are passed.
		assertEquals(Arrays.asList(400L, 100L, 200L, 100L), defaults(InvSchemeServiceFactory.getService(out), "bos_org", "", "bos_org", ""));
		out.set("transit", "B");
		// Changing transit from A to B moves the keeper from the bill's org 100 to the in-org 101.
		assertEquals(101L, InvSchemeServiceFactory.getService(out).getDefalutKeeper("bos_org", 0));
		DynamicObject in = types(bill("im_transinbill", "outorg", ORG, "transit", "A"), "bos_org", "bd_supplier", "bos_org", "bos_org");
		in.set("org", 101L);
		// With transit A the owner comes from the out-org 100 even though the bill's org is now
		// 101. The keeper typed x gets null, while the out-keeper typed x still gets 100.
		assertEquals(Arrays.asList(200L, null, 200L, 100L), defaults(InvSchemeServiceFactory.getService(in), "bos_org", "x", "bos_org", "x"));
		in.set("transit", "B");
		assertEquals(400L, InvSchemeServiceFactory.getService(in).getDefalutOwner("bos_org", 0));
		DynamicObject dir = types(bill("im_transdirbill", "inorg", 101L, "outorg", ORG), "bos_org", "bos_org", "bd_customer", "bos_org");
		// Owner 400 and keeper 101 come from the in-org. The out-owner is null although bos_org is
		// passed, because the row's out-owner type is bd_customer.
		assertEquals(Arrays.asList(400L, 101L, null, 100L), defaults(InvSchemeServiceFactory.getService(dir), "bos_org", "", "bos_org", ""));
	}

	@Test
	public void inspectionRowOwnedByTheRequestingOrgsCompanyOrTheSourceSupplierOrCustomer() {
		sql("insert into t_im_purrecbill (fid, fsupplierid) values (700, 600)");
		DynamicObject bill = bill("im_invinspectbill");
		DynamicObject row = bill.getDynamicObjectCollection("billentry").get(0);
		row.set("entryreqorg", ORG);
		row.set("srcbillentity", "im_purreceivebill");
		row.set("srcbillid", 700L);
		InvSchemeService service = InvSchemeServiceFactory.getService(bill);
		// 200 is both org 100's company and its first accounting org, so this line does not tell
		// those two sources apart.
		assertEquals(Arrays.asList(200L, 100L, 200L, 100L), defaults(service, "bos_org", "bos_org", "bos_org", "bos_org"));
		// Supplier types take supplier 600 from purchase receipt 700, named by srcbillid. That
		// source has no customer, so the customer types give null.
		assertEquals(Arrays.asList(600L, 600L, null, null), defaults(service, "bd_supplier", "bd_supplier", "bd_customer", "bd_customer"));
		// a delivery-notice source gives its customer
		sql("insert into t_bd_customer (fid, fnumber) values (8600, 'CU86')");
		sql("insert into t_sm_delivernotice (fid, fcustomerid) values (701, 8600)");
		row.set("srcbillentity", "sm_delivernotice");
		row.set("srcbillid", 701L);
		assertEquals(Arrays.asList(8600L, 8600L), Arrays.asList(service.getDefalutOwner("bd_customer", 0), service.getDefalutKeeper("bd_customer", 0)));
	}

	@Test
	public void nineFamiliesOwnByBusinessOrgOrByTheFirstOwnerOfTheOrg() {
		for (String entity : new String[] { "im_purinbill", "im_purreceivebill", "im_materialreqoutbill", "im_otheroutbill", "im_otherinbill" }) {
			InvSchemeService service = InvSchemeServiceFactory.getService(entity, bill(entity, "bizorg", 300L, "supplier", 600L, "customer", 500L));
			// These five take the owner from business org 300, and the out-owner and out-keeper
			// from the bill's customer 500 and supplier 600.
			assertEquals(entity, Arrays.asList(300L, 100L, 500L, 600L), defaults(service, "bos_org", "bos_org", "bd_customer", "bd_supplier"));
		}
		for (String entity : new String[] { "im_mdc_mftproorder", "im_mdc_mftmanuinbill", "im_productinbill", "im_mdc_ominbill" }) {
			InvSchemeService service = InvSchemeServiceFactory.getService(entity, bill(entity, "bizorg", 300L, "supplier", 600L));
			// These four take owner 200 from org 100 rather than business org 300. With no
			// customer on the bill, the last default is null.
			assertEquals(entity, Arrays.asList(200L, 600L, 200L, null), defaults(service, "bos_org", "bd_supplier", "bos_org", "bd_customer"));
		}
	}

	@Test
	public void anEmptyTypeGivesNoDefault() {
		for (String entity : new String[] { "im_saloutbill", "im_transoutbill", "im_invinspectbill", "im_purinbill", "im_productinbill" }) {
			InvSchemeService service = InvSchemeServiceFactory.getService(entity, bill(entity, "bizorg", 300L));
			assertEquals(entity, Arrays.asList(null, null, null, null), defaults(service, "", "", "", ""));
		}
		// sales-out: a bill without business org has no default out-owner
		assertNull(InvSchemeServiceFactory.getService(types(bill("im_saloutbill"), "", "", "bos_org", "")).getDefalutOutOwner("bos_org", 0));
	}
}
