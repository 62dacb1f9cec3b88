/*
 * Field service for purchase receiving bills that adds no behaviour, so every owner, keeper and
 * picker rule comes from PurInInvSchemeService.
 */
package kd.scmc.im.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 采购收货单字段服务：取值规则同采购入库单
 */
@SdkDeprecated
public class PurReceInvSchemeService extends PurInInvSchemeService {

	public PurReceInvSchemeService() {
		super();
	}

	@SdkDeprecated
	public PurReceInvSchemeService(DynamicObject bill) {
		super(bill);
	}

	public PurReceInvSchemeService(IFormView view) {
		super(view);
	}
}
