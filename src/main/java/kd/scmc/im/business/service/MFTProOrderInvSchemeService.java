/*
 * Field service for production and outsourced orders and their issue and return bills; it adds
 * nothing of its own, so an organisation owner is the first owner of the inventory organisation.
 */
package kd.scmc.im.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 生产、委外订单及领退料单字段服务：取值规则同完工入库单
 */
@SdkDeprecated
public class MFTProOrderInvSchemeService extends ManuinInvSchemeService {

	public MFTProOrderInvSchemeService() {
		super();
	}

	@SdkDeprecated
	public MFTProOrderInvSchemeService(DynamicObject bill) {
		super(bill);
	}

	public MFTProOrderInvSchemeService(IFormView view) {
		super(view);
	}
}
