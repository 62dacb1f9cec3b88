/*
 * Maps a bill's entity name to the InvSchemeService for that bill type and builds it with no
 * argument, with the bill, or with the view. The bill and view entry points derive the name and
 * forward to the name-keyed overloads. The three switches map the same entity names to the same
 * classes, and any other name yields null, so callers must handle a null service.
 */
package kd.scmc.im.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class InvSchemeServiceFactory {

	@SdkDeprecated
	public static InvSchemeService getService(DynamicObject order) {
		if (order == null) {
			return null;
		}

		String entryName = order.getDataEntityType().getName();
		return InvSchemeServiceFactory.getService(entryName, order);
	}

	@SdkDeprecated
	public static InvSchemeService getService(IFormView view) {
		String formId = view.getFormShowParameter().getFormConfig().getEntityTypeId();
		return InvSchemeServiceFactory.getService(formId, view);
	}

	@SdkDeprecated
	public static InvSchemeService getService(String entryName, IFormView view) {
		if (StringUtils.isEmpty(entryName)) {
			return null;
		}
		// The switch uses the view model's entity type name, not the caller's value: a call with
		// any nonempty name on a view whose model is "im_invinspectbill" returns an
		// InspectInvSchemeService.
		entryName = view.getModel().getDataEntityType().getName();
		InvSchemeService service = null;
		switch (entryName) {
		case "im_saloutbill":
			service = new SaleOutInvSchemeService(view);
			break;
		case "im_purinbill":
		case "im_mdc_omcmplinbill":
		case "im_ospurinbill":

			// These three in-bill types share one implementation.
			service = new PurInInvSchemeService(view);
			break;
		case "im_transdirbill":
		case "im_transinbill":
		case "im_transoutbill":
			service = new TransInvSchemeService(view);
			break;
		case "im_purreceivebill":
			service = new PurReceInvSchemeService(view);
			break;
		case "im_invinspectbill":
			service = new InspectInvSchemeService(view);
			break;
		case "im_materialreqoutbill":
		case "im_osmaterialreqoutbill":
			service = new MReqOutInvSchemeService(view);
			break;
		case "im_otheroutbill":
			service = new OtherOutInvSchemeService(view);
			break;
		case "im_otherinbill":
			service = new OtherInInvSchemeService(view);
			break;
		case "im_mdc_mftreturnorder":
		case "im_mdc_mftfeedorder":
		case "im_mdc_mftproorder":
		case "im_mdc_omproorder":
		case "im_mdc_omfeedorder":
		case "im_mdc_omreturnorder":
		case "im_mdc_omoutbill":
		case "im_mdc_omfeedbill":
		case "im_mdc_omreturnbill":
			// Nine production and outsourcing order and bill types share this implementation.
			service = new MFTProOrderInvSchemeService(view);
			break;
		case "im_mdc_mftmanuinbill":
		case "im_mdc_mftreturnbill":
			service = new ManuinInvSchemeService(view);
			break;
		case "im_productinbill":
			service = new ProductInvSchemeService(view);
			break;
		case "im_mdc_ominbill":
			service = new OmInInvSchemeService(view);
			break;
		// Unlisted names leave the service null.
		default:
			break;
		}
		return service;

	}

	@SdkDeprecated
	public static InvSchemeService getService(String entryName) {
		InvSchemeService service = null;
		switch (entryName) {
		case "im_saloutbill":
			service = new SaleOutInvSchemeService();
			break;
		case "im_purinbill":
		case "im_mdc_omcmplinbill":
		case "im_ospurinbill":
			service = new PurInInvSchemeService();
			break;
		case "im_transdirbill":
		case "im_transinbill":
		case "im_transoutbill":
			service = new TransInvSchemeService();
			break;
		case "im_purreceivebill":
			service = new PurReceInvSchemeService();
			break;
		case "im_invinspectbill":
			service = new InspectInvSchemeService();
			break;
		case "im_materialreqoutbill":
		case "im_osmaterialreqoutbill":
			service = new MReqOutInvSchemeService();
			break;
		case "im_otheroutbill":
			service = new OtherOutInvSchemeService();
			break;
		case "im_otherinbill":
			service = new OtherInInvSchemeService();
			break;
		case "im_mdc_mftreturnorder":
		case "im_mdc_mftfeedorder":
		case "im_mdc_mftproorder":
		case "im_mdc_omproorder":
		case "im_mdc_omfeedorder":
		case "im_mdc_omreturnorder":
		case "im_mdc_omoutbill":
		case "im_mdc_omfeedbill":
		case "im_mdc_omreturnbill":
			service = new MFTProOrderInvSchemeService();
			break;
		case "im_mdc_mftmanuinbill":
		case "im_mdc_mftreturnbill":
			service = new ManuinInvSchemeService();
			break;
		case "im_productinbill":
			service = new ProductInvSchemeService();
			break;
		case "im_mdc_ominbill":
			service = new OmInInvSchemeService();
			break;
		default:
			break;
		}
		return service;

	}

	@SdkDeprecated
	public static InvSchemeService getService(String entryName, DynamicObject bill) {
		if (StringUtils.isEmpty(entryName)) {
			return null;
		}
		InvSchemeService service = null;
		switch (entryName) {
		case "im_saloutbill":
			service = new SaleOutInvSchemeService(bill);
			break;
		case "im_purinbill":
		case "im_mdc_omcmplinbill":
		case "im_ospurinbill":
			service = new PurInInvSchemeService(bill);
			break;
		case "im_transdirbill":
		case "im_transinbill":
		case "im_transoutbill":
			service = new TransInvSchemeService(bill);
			break;
		case "im_purreceivebill":
			service = new PurReceInvSchemeService(bill);
			break;
		case "im_invinspectbill":
			service = new InspectInvSchemeService(bill);
			break;
		case "im_materialreqoutbill":
		case "im_osmaterialreqoutbill":
			service = new MReqOutInvSchemeService(bill);
			break;
		case "im_otherinbill":
			service = new OtherInInvSchemeService(bill);
			break;
		case "im_otheroutbill":
			service = new OtherOutInvSchemeService(bill);
			break;
		case "im_mdc_ominbill":
			service = new OmInInvSchemeService(bill);
			break;
		case "im_mdc_mftmanuinbill":
		case "im_mdc_mftreturnbill":
			service = new ManuinInvSchemeService(bill);
			break;
		case "im_mdc_mftproorder":
		case "im_mdc_mftfeedorder":
		case "im_mdc_mftreturnorder":
		case "im_mdc_omproorder":
		case "im_mdc_omfeedorder":
		case "im_mdc_omreturnorder":
		case "im_mdc_omoutbill":
		case "im_mdc_omfeedbill":
		case "im_mdc_omreturnbill":
			service = new MFTProOrderInvSchemeService(bill);
			break;
		case "im_productinbill":
			service = new ProductInvSchemeService(bill);
			break;
		default:
			break;
		}
		return service;
	}
}
