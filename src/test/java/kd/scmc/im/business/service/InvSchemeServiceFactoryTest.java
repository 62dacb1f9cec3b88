/*
 * Checks InvSchemeServiceFactory's three lookups (by entity name, by bill and by form view) and
 * that a service found from a bill or view keeps that same instance. The table fixes which service
 * class each entity name yields, and the loop uses the name as the failure message, so a mismatch
 * names the entity.
 */
package kd.scmc.im.business.service;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;

public class InvSchemeServiceFactoryTest extends SchemeTestBase {
	@Test
	public void eachBillFamilyGetsItsServiceByEntityBillAndView() {
		Map<String, Class<?>> expected = new LinkedHashMap<>();
		expected.put("im_saloutbill", SaleOutInvSchemeService.class);
		expected.put("im_ospurinbill", PurInInvSchemeService.class);
		expected.put("im_transdirbill", TransInvSchemeService.class);
		expected.put("im_purreceivebill", PurReceInvSchemeService.class);
		expected.put("im_invinspectbill", InspectInvSchemeService.class);
		expected.put("im_osmaterialreqoutbill", MReqOutInvSchemeService.class);
		expected.put("im_otheroutbill", OtherOutInvSchemeService.class);
		expected.put("im_otherinbill", OtherInInvSchemeService.class);
		expected.put("im_mdc_omreturnbill", MFTProOrderInvSchemeService.class);
		expected.put("im_mdc_mftreturnbill", ManuinInvSchemeService.class);
		expected.put("im_productinbill", ProductInvSchemeService.class);
		expected.put("im_mdc_ominbill", OmInInvSchemeService.class);
		for (Map.Entry<String, Class<?>> e : expected.entrySet()) {
			assertSame(e.getKey(), e.getValue(), InvSchemeServiceFactory.getService(e.getKey()).getClass());
		}
		DynamicObject bill = bill("im_transinbill");
		// The bill lookup reads the entity from the bill itself and hands the bill to the service,
		// which getBill() must return unchanged.
		AbstractSchemeService byBill = (AbstractSchemeService) InvSchemeServiceFactory.getService(bill);
		assertSame(TransInvSchemeService.class, byBill.getClass());
		assertSame(bill, byBill.getBill());
		FormView view = view(bill("im_invinspectbill"));
		AbstractSchemeService byView = (AbstractSchemeService) InvSchemeServiceFactory.getService(view);
		assertSame(InspectInvSchemeService.class, byView.getClass());
		assertSame(view, byView.getView());
		// the view variant goes by the model's entity, whatever name it is given
		assertSame(InspectInvSchemeService.class, InvSchemeServiceFactory.getService("im_saloutbill", view).getClass());
	}

	@Test
	public void noBillNoNameOrAnUnknownEntityGiveNoService() {
		// A null or empty input gives null rather than an exception. So does an entity outside the
		// bill families, including the inventory bill template itself.
		assertNull(InvSchemeServiceFactory.getService((DynamicObject) null));
		assertNull(InvSchemeServiceFactory.getService("", bill("im_saloutbill")));
		assertNull(InvSchemeServiceFactory.getService("", view(bill("im_saloutbill"))));
		assertNull(InvSchemeServiceFactory.getService("im_invscheme"));
		assertNull(InvSchemeServiceFactory.getService(bill("im_invbilltpl")));
	}
}
