/*
 * Field service for miscellaneous receipt bills that adds no behaviour, so owner, keeper, picker
 * and enable rules all come from PurInInvSchemeService.
 */
package kd.scmc.im.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 其他入库单字段服务：取值规则同采购入库单
 */
@SdkDeprecated
public class OtherInInvSchemeService extends PurInInvSchemeService {

	public OtherInInvSchemeService() {
		super();
	}

	@SdkDeprecated
	public OtherInInvSchemeService(DynamicObject bill) {
		super(bill);
	}

	public OtherInInvSchemeService(IFormView view) {
		super(view);
	}
}
